/*
 * Holds the HTML markup string of a text area as an XML attribute, with a copy, a hash step and
 * equality, all based on that one string.
 */
package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * The HTML text of a text area.
 */
@Root(name = "markup")
public class Markup implements Hashable, Serializable {

	@Attribute
	private String markup;

	static Markup createCopy(Markup m) {
		Markup t = new Markup();
		t.markup = m.markup;
		return t;
	}

	public String getMarkup() {
		return markup;
	}

	public void setMarkup(String markup) {
		this.markup = markup;
	}

	@Override
	public void hash(HashCalculator hc) {
		hc.update(markup);
	}

	/**
	 * Equal when both strings are null or equal; hashCode agrees by giving 0 for null.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Markup && java.util.Objects.equals(markup, ((Markup) o).markup);
	}

	@Override
	public int hashCode() {
		return markup == null ? 0 : markup.hashCode();
	}
}
