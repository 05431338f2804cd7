package de.brilaro.cewe.prints;

import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.xtci.model.OrderPosition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Converts a prints project: one position per article, ordered as often as its prints' copies
 * add up, times the count the project is ordered. Article ids with a prefix ("x:123") are
 * ordered by the number after the last colon.
 */
public class PrintsConverter extends XTCIConverter {

	@Override
	public List<OrderPosition> convert(CWProject<?> project, int count) {
		List<OrderPosition> res = new ArrayList<>();
		PrintsEditor editor = project.getAbstraction(PrintsEditor.class).asNullable();
		if (editor == null) {
			return res;
		}
		for (Map.Entry<String, List<Print>> e : editor.groupByArticleId().entrySet()) {
			String articleId = e.getKey();
			if (articleId == null) {
				continue;
			}
			int colon = articleId.lastIndexOf(':');
			int artId;
			try {
				artId = Integer.parseInt(colon < 0 ? articleId : articleId.substring(colon + 1));
			} catch (NumberFormatException ex) {
				LoggerFactory.getLogger(PrintsConverter.class).warn("not an article id: '{}'", articleId);
				continue;
			}
			int quantity = 0;
			for (Print print : e.getValue()) {
				quantity += print.quantity().isPresent() ? print.quantity().get() : 1;
			}
			OrderPosition position = new OrderPosition();
			position.setArtId(artId);
			position.setQuantity(quantity * count);
			res.add(position);
		}
		return res;
	}
}
