package de.brilaro.cewe.printcreative;

import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The document of a creative print: one page (Page0) whose width the user chooses within the
 * print's formats (ratios to its height).
 */
@Root(name = "document")
public class ProjectDocumentCreativePrint extends ProjectDocument {
}
