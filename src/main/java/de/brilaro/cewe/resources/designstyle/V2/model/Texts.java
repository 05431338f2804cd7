package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The text rules of a rule set.
 */
@Root(name = "texts")
public class Texts implements Serializable {
	@ElementList(entry = "text")
	private List<Text> texts = new ArrayList<>();

	public List<Text> getTexts() {
		return texts;
	}

	/**
	 * The rule of the name, null if there is none.
	 */
	public Text getText(String name) {
		for (Text t : texts) {
			if (name.equals(t.getName())) {
				return t;
			}
		}
		return null;
	}
}
