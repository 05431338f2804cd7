package de.brilaro.cewe.photoscreen;

import de.brilaro.cewe.poster.PosterEditor;
import de.brilaro.cewe.resources.CWResourcesFactory;

/**
 * Edits a photo screen's document: one page of the article's size, like a poster.
 */
public class PhotoscreenEditor extends PosterEditor<ProjectDocumentPhotoscreen> {

	protected PhotoscreenEditor(CWResourcesFactory resources, ProjectDocumentPhotoscreen doc) {
		super(resources, doc);
	}

	public static PhotoscreenEditor edit(CWResourcesFactory resources, ProjectDocumentPhotoscreen doc) {
		return new PhotoscreenEditor(resources, doc);
	}
}
