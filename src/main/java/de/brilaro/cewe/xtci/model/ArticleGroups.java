/*
 * Wraps the list of group elements so it can be nested as one element.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.util.List;

/**
 * A list of article groups.
 */
@Root(name = "groups")
public class ArticleGroups {

	@ElementList(entry = "group")
	private List<ArticleGroup> groups;

	public List<ArticleGroup> getGroups() {
		return groups;
	}

	public void setGroups(List<ArticleGroup> groups) {
		this.groups = groups;
	}
}
