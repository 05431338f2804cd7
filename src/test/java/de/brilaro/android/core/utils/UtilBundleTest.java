/*
 * The test stores an annotated state object in a Bundle under a key through UtilBundle, then reads
 * it back as a new object. Attribute fields and a list of numbers must come back equal, and a
 * bundle without the key must yield null.
 */
package de.brilaro.android.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.TextList;

@RunWith(RobolectricTestRunner.class)
public class UtilBundleTest {

	/** A screen's restorable state, as the screens declare theirs. */
	@Root(name = "state")
	public static class State {
		/**
		 * The annotations describe how State is serialised: two attributes and a text list whose
		 * entries are named print_type.
		 */
		@Attribute
		String projectId;

		@Attribute
		int position;

		@TextList(entry = "print_type")
		List<Integer> printTypes;
	}

	@Test
	public void stateSurvivesTheBundle() {
		State s = new State();
		s.projectId = "p-7";
		s.position = 3;
		s.printTypes = Arrays.asList(10, 13);
		// With null as the first argument, the returned bundle is the one read back below.
		Bundle b = UtilBundle.marshallInto(null, "state", s);

		State back = UtilBundle.unmarshallFrom(b, "state", State.class);
		assertEquals("p-7", back.projectId);
		assertEquals(3, back.position);
		assertEquals(Arrays.asList(10, 13), back.printTypes);
		// A bundle lacking the key gives null rather than an empty State.
		assertNull(UtilBundle.unmarshallFrom(new Bundle(), "state", State.class));
	}
}
