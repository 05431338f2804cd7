package de.brilaro.cewe.svg_designs.collection;

import de.brilaro.cewe.svg_designs.Design;
import de.brilaro.cewe.svg_designs.elements.DesignDocument;

import java.util.ArrayList;
import java.util.List;

import std.Optional;

/**
 * A design sorted by page kind: one part per {@link DesignVariant} with the documents for it,
 * plus the design's style sheets and the fonts they may use.
 */
public class DesignCollection {
	private final DesignCollectionMeta meta;
	private final List<DesignCollectionPart> parts;
	private List<Stylesheet> stylesheets = new ArrayList<>();
	private List<String> potentiallyUsedFonts = new ArrayList<>();

	/**
	 * An empty collection with one empty part per variant.
	 */
	public DesignCollection(DesignCollectionMeta meta) {
		this.meta = meta;
		this.parts = new ArrayList<>();
		for (DesignVariant v : DesignVariant.values()) {
			parts.add(new DesignCollectionPart(v));
		}
	}

	public DesignCollection(DesignCollectionMeta meta, List<DesignCollectionPart> parts, List<Stylesheet> stylesheets, List<String> potentiallyUsedFonts) {
		this.meta = meta;
		this.parts = parts;
		this.stylesheets = stylesheets;
		this.potentiallyUsedFonts = potentiallyUsedFonts;
	}

	public DesignCollectionMeta getMeta() {
		return meta;
	}

	public List<DesignCollectionPart> getParts() {
		return parts;
	}

	public Optional<DesignCollectionPart> getPartByVariant(DesignVariant variant) {
		for (DesignCollectionPart p : parts) {
			if (p.getVariant() == variant) {
				return Optional.some(p);
			}
		}
		return Optional.none();
	}

	public List<Stylesheet> getStylesheets() {
		return stylesheets;
	}

	public void setStylesheets(List<Stylesheet> stylesheets) {
		this.stylesheets = stylesheets;
	}

	/**
	 * The preferred style sheet: the first that is not an alternate one, else the first.
	 */
	public Optional<Stylesheet> getDefaultStylesheet() {
		for (Stylesheet s : stylesheets) {
			if (!s.isAlternate()) {
				return Optional.some(s);
			}
		}
		return stylesheets.isEmpty() ? Optional.none() : Optional.some(stylesheets.get(0));
	}

	public List<String> getPotentiallyUsedFonts() {
		return potentiallyUsedFonts;
	}

	public void setPotentiallyUsedFonts(List<String> potentiallyUsedFonts) {
		this.potentiallyUsedFonts = potentiallyUsedFonts;
	}

	/**
	 * The design the documents belong to, none while the collection holds no document.
	 */
	public Optional<Design> getUnderlyingDesign() {
		for (DesignCollectionPart p : parts) {
			for (DesignDocument d : p.getAlternatives()) {
				return Optional.some(d.getDesign());
			}
		}
		return Optional.none();
	}
}
