/*
 * Checks that every print in a list has a non-null id and that no two prints share one; toString
 * supplies the predicate's description.
 */
package de.brilaro.cewe.prints.model.constraint;

import de.brilaro.cewe.prints.model.Print;
import de.brilaro.property.Predicate;
import de.brilaro.property.PropertiesContext;
import de.brilaro.property.PropertyList;

import java.util.Set;
import java.util.TreeSet;

public class UniquePrintId implements Predicate<Object, PropertyList<Print>> {
	@Override
	public boolean apply(PropertiesContext ctx, Object source, PropertyList<Print> obj) {
		try {
			// a null id makes the TreeSet throw, which counts as invalid
			Set<Object> ids = new TreeSet<>();
			for (Print print : obj) {
				// Set.add returns false for an id already present, so the first duplicate rejects
				// the list, and an empty list passes.
				if (!ids.add(print.id().get())) {
					return false;
				}
			}
			return true;
		} catch (NullPointerException e) {
			return false;
		}
	}

	@Override
	public String toString() {
		return "unique and non-null print-id";
	}
}
