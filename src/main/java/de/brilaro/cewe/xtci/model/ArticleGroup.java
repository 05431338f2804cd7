/*
 * Holds one article group read from XML: its numeric id, its name and a single paperType string.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A group of articles with its paper types.
 */
@Root(name = "group")
public class ArticleGroup {

	@Attribute
	private int id;

	@Attribute
	private String name;

	@Attribute
	private String paperType;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPaperType() {
		return paperType;
	}

	public void setPaperType(String paperType) {
		this.paperType = paperType;
	}
}
