/*
 * Holds the single refinement type of a document's refined areas as an XML attribute. Copy makes a
 * separate instance with the same type.
 */
package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * The refinement a document's refined areas get in production.
 */
@Root(name = "refinement")
public class PropertiesRefinement implements Serializable {

	@Attribute
	private RefinementType refinementType;

	PropertiesRefinement copy() {
		PropertiesRefinement t = new PropertiesRefinement();
		t.refinementType = refinementType;
		return t;
	}

	public synchronized RefinementType getRefinementType() {
		// Null means unset, e.g. the attribute was absent, and reads as NONE.
		return refinementType == null ? RefinementType.NONE : refinementType;
	}

	public synchronized void setRefinementType(RefinementType type) {
		refinementType = type;
	}
}
