package de.brilaro.cewe.cart;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.OrderPositionPart;
import de.brilaro.cewe.xtci.model.OrderPositionParts;
import de.brilaro.shoppingcart.Cart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Turns a project into the XTCI order positions it is priced and ordered by. By default each
 * article of the project is one position, ordered count times; projects with parts of their own
 * (prints, cases) bring their own converter.
 */
public class XTCIConverter {

	public List<OrderPosition> convert(CWProject<?> project, int count) {
		List<OrderPosition> res = new ArrayList<>();
		for (Integer artId : project.getArticleIds()) {
			OrderPosition position = new OrderPosition();
			position.setArtId(artId);
			position.setQuantity(count);
			res.add(position);
		}
		return res;
	}

	/**
	 * The default converter that orders an add-on as the part of the project's position: the part
	 * (article id, quantity) the supplier gives at each conversion, none for null.
	 */
	public static XTCIConverter withPart(Supplier<int[]> part) {
		return new XTCIConverter() {
			@Override
			public List<OrderPosition> convert(CWProject<?> project, int count) {
				List<OrderPosition> res = super.convert(project, count);
				int[] p = res.isEmpty() ? null : part.get();
				if (p != null) {
					OrderPositionPart addon = new OrderPositionPart();
					addon.setArtId(p[0]);
					addon.setQuantity(p[1]);
					OrderPositionParts parts = new OrderPositionParts();
					parts.setParts(Collections.singletonList(addon));
					res.get(0).setParts(parts);
				}
				return res;
			}
		};
	}

	/**
	 * Positions of the same article without parts are joined into one, their quantities added.
	 * The cart is the one the positions are ordered with, or null when they are priced alone.
	 */
	public List<OrderPosition> postProcessPositions(List<OrderPosition> positions, Cart cart) {
		Map<Integer, OrderPosition> joined = new LinkedHashMap<>();
		List<OrderPosition> res = new ArrayList<>();
		for (OrderPosition position : positions) {
			if (position.getParts() != null) {
				res.add(position);
				continue;
			}
			OrderPosition same = joined.get(position.getArtId());
			if (same == null) {
				same = new OrderPosition();
				same.setArtId(position.getArtId());
				joined.put(position.getArtId(), same);
				res.add(same);
			}
			same.setQuantity(same.getQuantity() + position.getQuantity());
		}
		return res;
	}
}
