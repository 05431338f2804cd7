package de.brilaro.cewe.poster;

import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The document of a poster: one page (Page0) of the article's size.
 */
@Root(name = "document")
public class ProjectDocumentPoster extends ProjectDocument {
}
