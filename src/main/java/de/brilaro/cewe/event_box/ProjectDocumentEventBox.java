package de.brilaro.cewe.event_box;

import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The document of an event box: its outer and inner cover.
 */
@Root(name = "document")
public class ProjectDocumentEventBox extends ProjectDocument {
}
