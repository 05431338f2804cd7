/*
 * Wraps the list of OrderPositionPart entries, each written as a part element; the list is null
 * until set and is returned as stored.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.util.List;

/**
 * A list of order position parts.
 */
@Root(name = "parts")
public class OrderPositionParts {

	@ElementList(entry = "part")
	private List<OrderPositionPart> parts;

	public List<OrderPositionPart> getParts() {
		return parts;
	}

	public void setParts(List<OrderPositionPart> parts) {
		this.parts = parts;
	}
}
