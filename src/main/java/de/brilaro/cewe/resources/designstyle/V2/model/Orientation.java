package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

/**
 * Which rule set a design style applies to a page of a format: the format (portrait, landscape,
 * square), the page (cover, left, right or any) and the name of the rule set.
 */
@Root(name = "orientation")
public class Orientation implements Serializable {
	public static final String PAGE_ANY = "any";
	public static final String PAGE_COVER = "cover";
	public static final String PAGE_LEFT = "left";
	public static final String PAGE_RIGHT = "right";

	@Attribute
	private String format;
	@Attribute
	private String page;
	@Attribute
	private String ruleset;

	/**
	 * Set once the style is read: the rule set named, else the style's "default".
	 */
	private transient Ruleset effectiveRuleset;

	public OrientationEnum getFormat() {
		return format == null ? null : OrientationEnum.valueOf(format.toUpperCase(java.util.Locale.ROOT));
	}

	public String getPage() {
		return page == null ? PAGE_ANY : page;
	}

	public String getRuleset() {
		return ruleset;
	}

	public Ruleset getEffectiveRuleset() {
		return effectiveRuleset;
	}

	void resolve(Rulesets rulesets) {
		effectiveRuleset = ruleset == null ? null : rulesets.getRuleset(ruleset);
		if (effectiveRuleset == null) {
			effectiveRuleset = rulesets.getRuleset("default");
		}
		if (effectiveRuleset == null && !rulesets.getRulesets().isEmpty()) {
			effectiveRuleset = rulesets.getRulesets().get(0);
		}
	}

	/**
	 * The layout collections the pages of this orientation are laid out with.
	 */
	public List<String> getLayoutCollectionsDesignElementIds() {
		return effectiveRuleset == null ? new java.util.ArrayList<>() : effectiveRuleset.getLayoutCollections();
	}

	/**
	 * Whether the orientation is for the format and page (cover, left, right).
	 */
	public boolean matches(OrientationEnum format, String page) {
		return (this.format == null || getFormat() == format) && (PAGE_ANY.equals(getPage()) || getPage().equals(page));
	}
}
