package de.brilaro.cewe.postcard;

import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The document of a postcard: its picture side and its address side.
 */
@Root(name = "document")
public class ProjectDocumentPostcard extends ProjectDocument {
}
