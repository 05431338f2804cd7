package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.ArticleCategory;

/**
 * The page formats a design style has rules for.
 */
public enum OrientationEnum {
	PORTRAIT,
	LANDSCAPE,
	SQUARE;

	/**
	 * The format of an orientation category of an article, null for any other category.
	 */
	public static OrientationEnum fromArticleCategory(ArticleCategory category) {
		if (category == null) {
			return null;
		}
		switch (category) {
			case Portrait:
				return PORTRAIT;
			case Landscape:
				return LANDSCAPE;
			case Quadratic:
				return SQUARE;
			default:
				return null;
		}
	}

	/**
	 * The format of a page of the size, e.g. 210 x 297 is PORTRAIT.
	 */
	public static OrientationEnum fromSize(float width, float height) {
		if (Math.abs(width - height) < 0.01f * Math.max(width, height)) {
			return SQUARE;
		}
		return width > height ? LANDSCAPE : PORTRAIT;
	}
}
