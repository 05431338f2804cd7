package de.brilaro.cewe.ppm.validation;

import de.brilaro.cewe.wdyppm.v1.Area;

/**
 * A text area of a project holds an emoji that could not be embedded when the project was
 * produced for an order.
 */
public class ProductionEmojiEmbeddingFailedException extends Exception {

	private final transient Area mArea;
	private final String         mProjectId;

	public ProductionEmojiEmbeddingFailedException(String projectId, Area area, Throwable cause) {
		super("cannot embed the emoji of text area " + area.getId() + " of project " + projectId, cause);
		mArea = area;
		mProjectId = projectId;
	}

	public Area getArea() {
		return mArea;
	}

	public String getProjectId() {
		return mProjectId;
	}
}
