package de.brilaro.cewe.xtci.model;

import java.util.List;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The articles of a price list with their prices, and the transfers (prices of handing over).
 */
@Root(name = "content")
public class PricelistResponseContent {

	@Element
	private Articles articles;

	@ElementList(entry = "transfer")
	private List<Transfer> transfers;

	public Articles getArticles() {
		return articles;
	}

	public void setArticles(Articles articles) {
		this.articles = articles;
	}

	public List<Transfer> getTransfers() {
		return transfers;
	}

	public void setTransfers(List<Transfer> transfers) {
		this.transfers = transfers;
	}
}
