package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A rule set of a design style: the layout collections its pages are laid out with, the
 * backgrounds, cliparts and passepartouts it uses, the spacing of its photos and its text rules.
 */
@Root(name = "ruleset")
public class Ruleset implements Serializable {
	@Attribute
	private String name;
	/**
	 * The gap between two photos and to the page's edge, in 1/10 mm.
	 */
	@Attribute
	private float spacing;
	@ElementList(entry = "layoutCollection")
	private List<String> layoutCollections = new ArrayList<>();
	@ElementList(entry = "background")
	private List<String> backgrounds = new ArrayList<>();
	@ElementList(entry = "clipart")
	private List<String> cliparts = new ArrayList<>();
	@ElementList(entry = "passepartout")
	private List<String> passepartouts = new ArrayList<>();
	@Element
	private Texts texts;

	public String getName() {
		return name;
	}

	public float getSpacing() {
		return spacing;
	}

	public List<String> getLayoutCollections() {
		return layoutCollections == null ? new ArrayList<>() : layoutCollections;
	}

	public List<String> getBackgrounds() {
		return backgrounds == null ? new ArrayList<>() : backgrounds;
	}

	public List<String> getCliparts() {
		return cliparts == null ? new ArrayList<>() : cliparts;
	}

	public List<String> getPassepartouts() {
		return passepartouts == null ? new ArrayList<>() : passepartouts;
	}

	public Texts getTexts() {
		return texts;
	}
}
