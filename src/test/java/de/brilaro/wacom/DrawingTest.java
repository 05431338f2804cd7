/*
 * Writes a two-point stroke to a byte stream, reads it into a fresh Drawing, scales that copy by 2
 * through an AndroidGraphics matrix, and checks the box that findBoundaries reports.
 */
package de.brilaro.wacom;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import com.brilaro.wdg.IMatrix;

import de.brilaro.wacom.model.Drawing;
import de.brilaro.wacom.model.PenSettings;
import de.brilaro.wacom.model.PointF;
import de.brilaro.wdg.android.AndroidGraphics;

@RunWith(RobolectricTestRunner.class)
public class DrawingTest {

	/** A drawing area's strokes survive the .vec file and follow the area's matrix. */
	@Test
	public void strokesRoundTripAndFollowTheMatrix() throws Exception {
		PenSettings pen = new PenSettings();
		pen.setWidth(2);
		Drawing drawing = new Drawing();
		// The stroke's floats are x,y pairs, (10,20) and (110,70), drawn with the pen of width 2.
		drawing.addStroke(pen, new float[]{10, 20, 110, 70});

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		drawing.writeToStream(out);
		Drawing read = new Drawing();
		read.readFromStream(new ByteArrayInputStream(out.toByteArray()));

		IMatrix m = AndroidGraphics.getInstance().createMatrix();
		m.setScale(2, 2);
		read.applyMatrix(m);
		PointF tl = new PointF(0, 0);
		PointF br = new PointF(0, 0);
		// findBoundaries writes the box into tl and br, so their starting zeros are overwritten.
		read.findBoundaries(tl, br);

		// points doubled, width 2 -> 4, so the box is widened by 2 on each side
		assertEquals(18f, tl.x, 1e-4);
		// Scaled, the points become (20,40) and (220,140); moving each edge out by 2 gives
		// 40−2=38, 220+2=222 and 140+2=142.
		assertEquals(38f, tl.y, 1e-4);
		assertEquals(222f, br.x, 1e-4);
		assertEquals(142f, br.y, 1e-4);
	}
}
