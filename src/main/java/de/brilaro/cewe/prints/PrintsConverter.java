package de.brilaro.cewe.prints;

import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.util.UtilPrint;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.xtci.model.OrderPosition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Converts a prints project: one position per article, ordered as often as its prints' copies
 * add up, times the count the project is ordered (article ids as UtilPrint.getArticleId reads
 * them).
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
			int artId;
			try {
				artId = UtilPrint.getArticleId(project.getCWResources(), articleId);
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
