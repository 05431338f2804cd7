package de.brilaro.cewe.wdyppm.v1.previews;

import java.util.List;

/**
 * A document that shows as a sequence of pages (e.g. a photobook's cover and its single pages).
 */
public interface ProductPreview {

	/**
	 * The pages in the order they are shown.
	 */
	List<PreviewElement> getProductPreviewElements();
}
