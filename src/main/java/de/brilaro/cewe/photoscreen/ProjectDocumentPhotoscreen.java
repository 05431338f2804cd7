package de.brilaro.cewe.photoscreen;

import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The document of a photo screen (a print on canvas): one page (Page0) of the article's size.
 */
@Root(name = "document")
public class ProjectDocumentPhotoscreen extends ProjectDocument {
}
