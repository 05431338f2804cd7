/*
 * Wraps the list of OrderPosition entries, each written as a position element; the list is null
 * until set and is returned as stored, not copied.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import java.util.List;

/**
 * A list of order positions.
 */
@Root(name = "positions")
public class OrderPositions {

	@ElementList(entry = "position")
	private List<OrderPosition> positions;

	public List<OrderPosition> getPositions() {
		return positions;
	}

	public void setPositions(List<OrderPosition> positions) {
		this.positions = positions;
	}
}
