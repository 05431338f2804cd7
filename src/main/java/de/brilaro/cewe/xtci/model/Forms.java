package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.List;

/**
 * The forms an add-on comes in (e.g. the foils of a refinement).
 */
@Root(name = "forms")
public class Forms {

	@ElementList(entry = "form")
	private List<Form> forms;

	public List<Form> getForms() {
		return forms;
	}
}
