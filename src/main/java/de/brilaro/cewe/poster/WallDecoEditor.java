package de.brilaro.cewe.poster;

import de.brilaro.cewe.resources.CWResourcesFactory;

/**
 * Edits a wall decoration's document: a poster page on a panel, with its wall holder.
 */
public class WallDecoEditor extends PosterEditor<ProjectDocumentWallDeco> {

	protected WallDecoEditor(CWResourcesFactory resources, ProjectDocumentWallDeco doc) {
		super(resources, doc);
	}

	public static WallDecoEditor edit(CWResourcesFactory resources, ProjectDocumentWallDeco doc) {
		return new WallDecoEditor(resources, doc);
	}

	public void setWallHolder(Integer addonId) {
		getDocument().setWallHolder(addonId);
	}
}
