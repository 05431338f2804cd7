package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The rule sets of a design style, by name.
 */
@Root(name = "rulesets")
public class Rulesets implements Serializable {
	@ElementList(entry = "ruleset")
	private List<Ruleset> rulesets = new ArrayList<>();

	public List<Ruleset> getRulesets() {
		return rulesets;
	}

	/**
	 * The rule set of the name, null if there is none.
	 */
	public Ruleset getRuleset(String name) {
		for (Ruleset r : rulesets) {
			if (name.equals(r.getName())) {
				return r;
			}
		}
		return null;
	}
}
