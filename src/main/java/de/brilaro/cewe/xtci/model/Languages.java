/*
 * Wraps the list of Language entries, each written as a language element; the list stays null
 * until set, which languageIds in OrderingDetailsResponseContent handles.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.util.List;

/**
 * A list of languages.
 */
@Root(name = "languages")
public class Languages {

	@ElementList(entry = "language")
	private List<Language> languages;

	public List<Language> getLanguages() {
		return languages;
	}

	public void setLanguages(List<Language> languages) {
		this.languages = languages;
	}
}
