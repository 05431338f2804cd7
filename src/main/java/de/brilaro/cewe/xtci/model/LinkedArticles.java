/*
 * Holds a list of IDObject references, each an article element carrying only an id; the list is
 * null until set and is handed out as stored, without being copied.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.util.List;

/**
 * The articles an add-on goes with.
 */
@Root(name = "linkedarticles")
public class LinkedArticles {

	@ElementList(entry = "article")
	private List<IDObject> linkedArticles;

	public List<IDObject> getLinkedArticles() {
		return linkedArticles;
	}

	public void setLinkedArticles(List<IDObject> linkedArticles) {
		this.linkedArticles = linkedArticles;
	}
}
