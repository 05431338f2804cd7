package de.brilaro.cewe.ordertxt;

import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.ordertxt.model.TxTDocument;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.xtci.model.OrderPosition;

import java.util.ArrayList;
import java.util.List;

import std.Optional;

/**
 * Converts a project through its order text: one position of the text's article and quantity.
 * A project without a generator is converted by its articles.
 */
public class OrderTxTConverter extends XTCIConverter {

	@Override
	public List<OrderPosition> convert(CWProject<?> project, int count) {
		Optional<OrderTxTModelGenerator> generator = project.getAbstraction(OrderTxTModelGenerator.class);
		if (!generator.isPresent()) {
			return super.convert(project, count);
		}
		TxTDocument doc = generator.get().convertDocument(count);
		OrderPosition position = new OrderPosition();
		position.setArtId(doc.getArticleId());
		position.setQuantity(doc.getQuantity());
		List<OrderPosition> res = new ArrayList<>();
		res.add(position);
		return res;
	}
}
