package de.brilaro.cewe.card;

import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The document of a greeting card: its sides (front, inside, back).
 */
@Root(name = "document")
public class ProjectDocumentCard extends ProjectDocument {

	/**
	 * The design element of the card's design, null for a card without one.
	 */
	@Attribute
	private String designElementId;

	public synchronized String getDesignElementId() {
		return designElementId;
	}

	public synchronized void setDesignElementId(String designElementId) {
		this.designElementId = designElementId;
	}
}
