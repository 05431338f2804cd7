package de.brilaro.cewe.event_box;

import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The document of an event box: its outer and inner cover, and the design its outer cover was
 * made with (none for an empty box).
 */
@Root(name = "document")
public class ProjectDocumentEventBox extends ProjectDocument {

	@Attribute
	private String design;

	public synchronized String getDesign() {
		return design;
	}

	public synchronized void setDesign(String design) {
		this.design = design;
	}

	/** A deep copy, as the single-page editor looks it up for the document's own class. */
	public static ProjectDocumentEventBox createCopy(ProjectDocumentEventBox doc) {
		return ProjectDocument.createCopy(doc);
	}
}
