package de.brilaro.cewe.wdyppm.v1;

/**
 * The kind of an {@link Area}; it decides which abstractions the area offers.
 */
public enum AreaType {
	Image(AreaImage.class, AreaBorder.class, AreaDecoration.class, AreaRefinement.class),
	ImageArtwork(AreaImageArtwork.class),
	Html(AreaHtml.class, AreaRefinement.class),
	HtmlWithAddress(AreaHtml.class, AreaHtmlWithAddress.class),
	SVG(AreaSVG.class, AreaRefinement.class),
	SVGArtwork(AreaSVG.class, AreaSVGArtwork.class),
	SVGCalendarium(AreaSVG.class, AreaSVGCalendarium.class),
	Drawing(AreaDrawing.class),
	ProductionBackground(AreaProductionBackground.class);

	private final Class<?>[] mAbstractions;

	AreaType(Class<?>... abstractions) {
		mAbstractions = abstractions;
	}

	/**
	 * Tells whether areas of this type offer the given abstraction.
	 */
	public boolean supports(Class<?> abstraction) {
		for (Class<?> c : mAbstractions) {
			if (abstraction.isAssignableFrom(c)) {
				return true;
			}
		}
		return false;
	}
}
