/*
 * Holds the layout entries that the reflection XML serializer reads from the address layouts
 * file's root element.
 */
package de.brilaro.cewe.resources.address_layouts.xml;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * The address layouts file (address_layouts.xml of the resource store).
 */
@Root(name = "addressLayouts")
public class AddressLayouts {

	@ElementList(entry = "layout")
	private List<Layout> layouts;

	public List<Layout> getLayouts() {
		// A file without layout entries gives a fresh empty list, never null.
		return layouts == null ? new ArrayList<>() : layouts;
	}
}
