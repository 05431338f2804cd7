/*
 * The test lays out a source view and a target view side by side in a 400 by 400 frame and wraps
 * each in a drag-and-drop wrapper sharing one DnDContext. It then feeds raw touch events to the
 * context. A drag that ends over the target should hand the photo's Id to the target's import
 * handler and report dropped as true to the source's export handler; a drag ending beside the
 * target should report false. A touch that moves less than the slop should start no drag. Both
 * handlers write into two instance lists, which the asserts read.
 */
package de.brilaro.android.core.ui.dnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import std.datasource.abstractions.dao.Id;

@RunWith(RobolectricTestRunner.class)
public class DnDContextTest {

	/**
	 * Data received by each import, in order.
	 */
	private final List<Object> mImported = new ArrayList<>();
	/**
	 * The dropped flag of each exportDone call, one entry per finished drag.
	 */
	private final List<Boolean> mExportsDone = new ArrayList<>();

	@Test
	public void aPhotoDraggedFromTheBarIsTakenWhereItIsDroppedOnly() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		View bar = new View(activity);
		View page = new View(activity);
		// The bar covers x 0 to 100, and the page covers x 200 to 300 after its left margin of
		// 200; both span y 0 to 100.
		root.addView(bar, new FrameLayout.LayoutParams(100, 100));
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(100, 100);
		lp.leftMargin = 200;
		root.addView(page, lp);
		activity.setContentView(root);
		// Measuring and laying out by hand gives the views real bounds, so that touch coordinates
		// fall inside or outside them.
		root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 400, 400);

		DnDContext context = new DnDContext();
		Id photo = Id.create("ds", "photo.jpg");
		// The wrapper object is not stored; the test counts on its construction to join the bar to
		// the shared context.
		new DnDViewWrapper(bar, context, false, 5) {
			@Override
			public boolean canExport() {
				return true;
			}

			@Override
			public ExportHandler getExportHandler() {
				return new ExportHandler() {
					@Override
					public Transferable createTransferable(View source, MotionEvent event) {
						return new DnDTransferableImage(photo);
					}

					@Override
					public DnDAbleView createDragView(Transferable data) {
						return null;
					}

					@Override
					public void exportDone(View source, Transferable data, boolean dropped) {
						mExportsDone.add(dropped);
					}
				};
			}

			@Override
			public boolean canImport() {
				return false;
			}

			@Override
			public ImportHandler getImportHandler() {
				return null;
			}
		};
		new DnDViewWrapper(page, context, false, 0) {
			@Override
			public boolean canExport() {
				return false;
			}

			@Override
			public ExportHandler getExportHandler() {
				return null;
			}

			@Override
			public boolean canImport() {
				return true;
			}

			@Override
			public ImportHandler getImportHandler() {
				return new ImportHandler() {
					@Override
					public boolean canImport(Transferable data) {
						// Only transferables that offer PICTURE_FLAVOR are accepted.
						return data.isDataFlavorSupported(DnDTransferableImage.PICTURE_FLAVOR);
					}

					@Override
					public boolean importData(Transferable data, DnDEvent event) {
						try {
							// List.add returns true, so a successful import reports true; an
							// IOException reports false.
							return mImported.add(data.getTransferData(DnDTransferableImage.PICTURE_FLAVOR));
						} catch (IOException e) {
							return false;
						}
					}
				};
			}
		};

		// dropped on the page: the page takes the photo
		drag(context, 50, 250);
		// The drag went from x 50, inside the bar, to x 250, inside the page, so there is exactly
		// one import and dropped is true.
		assertEquals(1, mImported.size());
		assertEquals(photo, mImported.get(0));
		assertTrue(mExportsDone.get(0));
		assertFalse(context.isDragging());

		// dropped beside the page: nobody takes it
		drag(context, 50, 350);
		// x 350 lies to the right of the page, so nothing is imported and the second exportDone
		// gets false.
		assertEquals(1, mImported.size());
		assertFalse(mExportsDone.get(1));

		// a touch that stays within the slop is no drag
		long t = SystemClock.uptimeMillis();
		// A down inside the bar is consumed, and the move of 2 by 1 pixels stays within the slop.
		assertTrue(context.onTouch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0)));
		context.onTouch(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 52, 51, 0));
		assertFalse(context.isDragging());
		// An up that ends no drag is not consumed and causes no exportDone, so the count stays at
		// two.
		assertFalse(context.onTouch(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 52, 51, 0)));
		assertEquals(2, mExportsDone.size());
	}

	/**
	 * Down at fromX, a first move of 20 pixels, expected to exceed the touch slop, and then a move
	 * and release at toX. y stays at 50, inside both views.
	 */
	private static void drag(DnDContext context, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		context.onTouch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
		context.onTouch(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, fromX + 20, 50, 0));
		context.onTouch(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, 50, 0));
		context.onTouch(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, 50, 0));
	}
}
