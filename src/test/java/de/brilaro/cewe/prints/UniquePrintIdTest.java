/*
 * Checks the print-id constraint on a print collection as it changes. An empty list and distinct
 * ids pass; a repeated id or an unset id fails.
 */
package de.brilaro.cewe.prints;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.prints.model.constraint.UniquePrintId;
import de.brilaro.property.Properties;

public class UniquePrintIdTest {

	/**
	 * Builds a print through Properties and sets only its id, which is the one field the
	 * constraint reads in these checks.
	 */
	private static Print print(String id) {
		Print p = Properties.create(Print.class);
		p.id().set(id);
		return p;
	}

	/** A prints project's list is valid only with unique, non-null print ids. */
	@Test
	public void printIdsMustBeUniqueAndSet() {
		UniquePrintId rule = new UniquePrintId();
		PrintCollection collection = Properties.create(PrintCollection.class);
		assertTrue(rule.apply(null, null, collection.prints()));

		collection.prints().add(print("a"));
		collection.prints().add(print("b"));
		assertTrue(rule.apply(null, null, collection.prints()));

		collection.prints().add(print("a"));
		assertFalse(rule.apply(null, null, collection.prints()));

		// Removing index 2 drops the duplicate "a", so the next failure comes from the null id
		// alone.
		collection.prints().remove(2);
		collection.prints().add(print(null));
		assertFalse(rule.apply(null, null, collection.prints()));
	}
}
