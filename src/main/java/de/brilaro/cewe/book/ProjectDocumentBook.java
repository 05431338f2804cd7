package de.brilaro.cewe.book;

import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The document of a photobook: cover and double pages, plus the id of the refinement add-on its
 * cover is made with (0 for none).
 */
@Root(name = "document")
public class ProjectDocumentBook extends ProjectDocument {

	@Attribute
	private int refinementAddon;

	public synchronized int getRefinementAddon() {
		return refinementAddon;
	}

	public synchronized void setRefinementAddon(int refinementAddon) {
		this.refinementAddon = refinementAddon;
	}
}
