/*
 * Pushes three versions of a list, undoes one, pushes again, and checks that the undone branch
 * can't be redone and that undo stops at the first version pushed.
 */
package de.brilaro.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class HistoryTest {

	@Test
	public void undoRestoresTheVersionBeforeAndPushingDropsTheUndoneOnes() {
		History<List<String>> history = new History<>(ArrayList::new, 10);
		List<String> model = new ArrayList<>();
		history.pushVersion(model, "LOAD");
		model.add("print 1");
		history.pushVersion(model, "added");
		model.add("print 2");
		history.pushVersion(model, "added");

		HistoryDescriptor d = history.undo();
		assertEquals("added", d.getMsg());
		// Undo returns the descriptor of the version before the last push, which holds only "print
		// 1".
		assertEquals(List.of("print 1"), history.get(d));
		assertTrue(history.canRedo());

		// a new version after an undo drops the undone one
		model = history.get(d);
		model.add("print 3");
		history.pushVersion(model, "added");
		assertFalse(history.canRedo());
		assertNull(history.redo());

		history.undo();
		// The versions are now empty, ["print 1"] and ["print 1", "print 3"]; two undos reach the
		// empty LOAD version, the first one pushed, so no further undo exists.
		assertEquals(List.of(), history.get(history.undo()));
		assertFalse(history.canUndo());
		assertNull(history.undo());
	}
}
