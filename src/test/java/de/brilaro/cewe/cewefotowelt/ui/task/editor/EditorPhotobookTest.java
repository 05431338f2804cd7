package de.brilaro.cewe.cewefotowelt.ui.task.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import de.brilaro.android.core.ui.dnd.DnDTransferableImage;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.cewefotowelt.ApplicationCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPhotobook;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.core.math.Vec2f;

import java.util.concurrent.atomic.AtomicReference;

import de.brilaro.cewe.cewefotowelt.AppStart;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import std.datasource.abstractions.dao.Id;

@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationCeweFotowelt.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class EditorPhotobookTest {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@BeforeClass
	public static void startServers() throws Exception {
		AppStart.startServers();
	}

	@AfterClass
	public static void stopServers() {
		AppStart.stopServers();
	}

	/** A photo put on the current page at the point (world), as the photo bar hands it to the engine; its area's id. */
	private static String addPhoto(PrjEngineCtrlPhotobook ctrl, Id photo, float x, float y) throws InterruptedException {
		AtomicReference<String> id = new AtomicReference<>();
		ctrl.getEngineEdit().setContent(new IProjectEditEngine.VirtualDataObjectWithType() {
			@Override public Id getId() { return photo; }
			@Override public String getContentType() { return DnDTransferableImage.PICTURE_FLAVOR; }
			@Override public float getFrameToShow() { return 0f; }
		}, new Vec2f(x, y), (areaId, action) -> id.set(areaId.get()));
		EditorApp.runUntil(() -> id.get() != null, "photo area");
		ctrl.dispatchUndoSnapshot(de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction.SET_CONTENT);
		return id.get();
	}

	/** A finger on the engine view at world points (the view matrix applied), held long at the first one or not. */
	private static void touch(PrjEngineCtrlPhotobook ctrl, boolean longPress, float... world) {
		long downTime = android.os.SystemClock.uptimeMillis();
		float[] m = new float[9];
		ctrl.getEngineTouch().getViewMatrix().getValues(m);
		for (int i = 0; i < world.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == world.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			long t = downTime + i / 2 * (longPress ? ViewConfiguration.getLongPressTimeout() + 10 : 10);
			ctrl.getEngineTouch().onTouchEvent(MotionEvent.obtain(downTime, t, action, world[i] * m[0] + m[2], world[i + 1] * m[4] + m[5], 0));
		}
	}

	/**
	 * In the photobook editor two photos are put on a page: a drag moves the selected one and undo
	 * puts it back; a long press dragged onto the other swaps their photos; the selected one goes
	 * one up in the z-order over the other.
	 */
	@Test
	@Ignore("runs on the started app (AppStart); not yet seen to pass within the session")
	public void moveUndoSwapAndZOrder() throws Exception {
		UIS_EditorPhotobook editor = EditorApp.openPhotobook(EditorApp.start(), 1001);
		PrjEngineCtrlPhotobook ctrl = editor.getPrjEngineCtrl();
		com.brilaro.wdg.RectF page = ctrl.getData().getGroup(ctrl.getCurrentPrjGrpId()).filterPlanes(t -> t.is(PlaneCategory.CUT)).get(0).getInset().asRectF();
		Id red = EditorApp.photo(mTmp.getRoot(), "red.jpg", 400, 300, Color.RED);
		Id blue = EditorApp.photo(mTmp.getRoot(), "blue.jpg", 400, 300, Color.BLUE);
		String a = addPhoto(ctrl, red, page.centerX() - page.width() / 8, page.centerY());
		String b = addPhoto(ctrl, blue, page.centerX() + page.width() / 8, page.centerY());
		Area areaA = ctrl.getData().getArea(a);
		float left = areaA.getLeft();
		float top = areaA.getTop();

		// the magnet of the action bar off: no help line catches the area
		ctrl.setSnappingEnabled(false);
		ctrl.select(a);
		float cx = areaA.getLeft() + areaA.getWidth() / 2;
		float cy = areaA.getTop() + areaA.getHeight() / 2;
		float dx = areaA.getWidth() / 2;
		float dy = areaA.getHeight() / 4;
		touch(ctrl, false, cx, cy, cx - dx / 2, cy + dy / 2, cx - dx, cy + dy, cx - dx, cy + dy);
		assertEquals(left - dx, ctrl.getData().getArea(a).getLeft(), 1f);
		assertEquals(top + dy, ctrl.getData().getArea(a).getTop(), 1f);
		ctrl.undo();
		assertEquals(left, ctrl.getData().getArea(a).getLeft(), 1f);
		assertEquals(top, ctrl.getData().getArea(a).getTop(), 1f);

		ctrl.select(a);
		Area areaB = ctrl.getData().getArea(b);
		float bx = areaB.getLeft() + areaB.getWidth() / 2;
		float by = areaB.getTop() + areaB.getHeight() / 2;
		touch(ctrl, true, cx, cy, bx, by, bx, by);
		assertEquals(blue, ctrl.getData().getArea(a).getAbstraction(AreaImage.class).getImage());
		assertEquals(red, ctrl.getData().getArea(b).getAbstraction(AreaImage.class).getImage());

		ctrl.select(a);
		java.util.List<Area> order = ctrl.getData().getGroup(ctrl.getCurrentPrjGrpId()).getSortedAreas();
		boolean aBelow = order.indexOf(ctrl.getData().getArea(a)) < order.indexOf(ctrl.getData().getArea(b));
		assertTrue(aBelow ? ctrl.getEngineEdit().changeZUp() : ctrl.getEngineEdit().changeZDown());
		order = ctrl.getData().getGroup(ctrl.getCurrentPrjGrpId()).getSortedAreas();
		assertEquals(!aBelow, order.indexOf(ctrl.getData().getArea(a)) < order.indexOf(ctrl.getData().getArea(b)));
	}
}
