package de.brilaro.cewe.card;

import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The document of a greeting card: its sides (front, inside, back).
 */
@Root(name = "document")
public class ProjectDocumentCard extends ProjectDocument {
}
