/*
 * Models a design style read by the reflection XML serializer. unmarshalComplete must run before
 * findOrientation or gatherRequiredLayoutCollections give useful answers: it fills in missing
 * lists and links each orientation to its effective rule set. The gather methods merge the rule
 * sets' resource names into ordered arrays without duplicates, and UtilDownload fetches from
 * these.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.UnmarshalledObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A photobook design style (style.xml of its design package): rule sets (layout collections,
 * backgrounds, cliparts, passepartouts, text rules) and per page format and page which rule set
 * applies.
 */
@Root(name = "designStyle")
public class DesignStyleV2 implements Serializable, UnmarshalledObject {
	public static final String FILE = "style.xml";

	@Attribute
	private String designElementId;
	@Attribute
	private String name;
	@Element
	private Rulesets rulesets = new Rulesets();
	@ElementList(entry = "orientation")
	private List<Orientation> orientations = new ArrayList<>();

	public String getDesignElementId() {
		return designElementId;
	}

	public String getName() {
		return name;
	}

	/**
	 * The style's id: its design element id.
	 */
	public String getId() {
		return designElementId;
	}

	public String getDisplayName() {
		return name != null ? name : designElementId;
	}

	public Rulesets getRulesets() {
		return rulesets;
	}

	public List<Orientation> getOrientations() {
		return orientations;
	}

	/**
	 * The first orientation for the format and page (cover, left, right), null if none.
	 */
	public Orientation findOrientation(OrientationEnum format, String page) {
		for (Orientation o : orientations) {
			// File order decides, so a page-specific orientation must come before an "any" one to
			// take effect.
			if (o.matches(format, page)) {
				return o;
			}
		}
		return null;
	}

	@Override
	public void unmarshalComplete() {
		// Replacing null lists keeps the getters and gather methods working on a style without
		// these elements.
		if (rulesets == null) {
			rulesets = new Rulesets();
		}
		if (orientations == null) {
			orientations = new ArrayList<>();
		}
		// This runs after the null checks because resolve reads the rule sets. An unknown rule set
		// name falls back to "default", then to the first rule set.
		for (Orientation o : orientations) {
			o.resolve(rulesets);
		}
	}

	public String[] gatherRequiredBackgrounds() {
		// LinkedHashSet keeps first-seen order and drops repeats: backgrounds [a,b] and [b,c] give
		// [a,b,c].
		Set<String> s = new LinkedHashSet<>();
		for (Ruleset r : rulesets.getRulesets()) {
			s.addAll(r.getBackgrounds());
		}
		return s.toArray(new String[0]);
	}

	public String[] gatherRequiredCliparts() {
		Set<String> s = new LinkedHashSet<>();
		for (Ruleset r : rulesets.getRulesets()) {
			s.addAll(r.getCliparts());
		}
		return s.toArray(new String[0]);
	}

	public String[] gatherRequiredPassepartouts() {
		Set<String> s = new LinkedHashSet<>();
		for (Ruleset r : rulesets.getRulesets()) {
			s.addAll(r.getPassepartouts());
		}
		return s.toArray(new String[0]);
	}

	public String[] gatherRequiredFonts() {
		Set<String> s = new LinkedHashSet<>();
		for (Ruleset r : rulesets.getRulesets()) {
			// Rule sets without a texts element, and text rules without a font, add nothing.
			if (r.getTexts() != null) {
				for (Text t : r.getTexts().getTexts()) {
					if (t.getFont() != null) {
						s.add(t.getFont());
					}
				}
			}
		}
		return s.toArray(new String[0]);
	}

	/**
	 * The layout collections of the rule sets the format's pages use.
	 */
	public String[] gatherRequiredLayoutCollections(OrientationEnum format) {
		Set<String> s = new LinkedHashSet<>();
		for (Orientation o : orientations) {
			// An orientation without a format applies to every format.
			if (o.getFormat() == null || o.getFormat() == format) {
				s.addAll(o.getLayoutCollectionsDesignElementIds());
			}
		}
		return s.toArray(new String[0]);
	}
}
