package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.util.List;

/**
 * A list of prices.
 */
@Root(name = "prices")
public class Prices {

	@ElementList(entry = "price")
	private List<Price> prices;

	public List<Price> getPrices() {
		return prices;
	}

	public void setPrices(List<Price> prices) {
		this.prices = prices;
	}

	/**
	 * The price for the input source and delivery type, null when there is none.
	 */
	public Price getPrice(int inputSource, int deliveryType) {
		if (prices != null) {
			for (Price p : prices) {
				if (p.getInputSource() == inputSource && p.getDeliveryType() == deliveryType) {
					return p;
				}
			}
		}
		return null;
	}
}
