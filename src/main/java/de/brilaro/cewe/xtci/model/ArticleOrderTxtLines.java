/*
 * Wraps an article's "line" entries, each an InnerElementString, under the "ordertxt" element that
 * Article refers to.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.util.List;

/**
 * The order text lines of an article.
 */
@Root(name = "ordertxt")
public class ArticleOrderTxtLines {

	@ElementList(entry = "line")
	private List<InnerElementString> lines;

	public List<InnerElementString> getLines() {
		return lines;
	}

	public void setLines(List<InnerElementString> lines) {
		this.lines = lines;
	}
}
