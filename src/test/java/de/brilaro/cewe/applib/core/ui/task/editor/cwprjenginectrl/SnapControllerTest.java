package de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnapControllerTest {

	@Test
	public void aMovedAreaSnapsItsNearestEdgeToTheNearestLineWithinTheMargin() {
		SnapController snap = new SnapController();
		// left 100, centre 150, right 200; the right edge is 5 from the line at 205
		float[] edges = {100, 150, 200};
		float[] lines = {0, 94, 205, 500};
		assertEquals(5, snap.snap(true, edges, lines, 10, 0, 1000), 0.001f);
		assertEquals(205, snap.getActiveSnapX().getPosSnap(), 0.001f);
		assertEquals(2, snap.getActiveSnapX().getMark().size());

		// no line within the margin: no snap, the active one ends
		assertEquals(0, snap.snap(true, edges, lines, 4, 0, 1000), 0.001f);
		assertNull(snap.getActiveSnapX());

		// switched off it never snaps
		snap.setEnabled(false);
		assertEquals(0, snap.snap(false, edges, lines, 10, 0, 1000), 0.001f);
		assertNull(snap.getActiveSnapY());
	}
}
