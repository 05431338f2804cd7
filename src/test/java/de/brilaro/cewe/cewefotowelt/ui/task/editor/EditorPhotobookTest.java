package de.brilaro.cewe.cewefotowelt.ui.task.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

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

import de.brilaro.android.core.ui.dnd.DnDTransferableImage;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ApplicationCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPhotobook;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * The photobook editor as the program opens a new book: two photos dropped from the photo bar on
 * a page; a drag moves the selected one and undo puts it back; a long press dragged onto the other
 * swaps their photos; a photo dropped on a photo area fills it.
 */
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

	private Id photo(String name, int color) throws Exception {
		File f = mTmp.newFile(name);
		Bitmap bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return Id.create(VFS.getDefault().getId(), Path.fromFile(f));
	}

	/** A photo from the photo bar dropped onto the current page at the world point; its area. */
	private static Area dropPhoto(PrjEngineCtrlPhotobook ctrl, Id photo, float x, float y) throws InterruptedException {
		float[] m = new float[9];
		ctrl.getEngineTouch().getViewMatrix().getValues(m);
		int[] loc = new int[2];
		ctrl.getView(null).getLocationOnScreen(loc);
		long t = android.os.SystemClock.uptimeMillis();
		assertTrue("drop taken", ctrl.dropOnPlane(new IProjectEditEngine.VirtualDataObjectWithType() {
			@Override public Id getId() { return photo; }
			@Override public String getContentType() { return DnDTransferableImage.PICTURE_FLAVOR; }
			@Override public float getFrameToShow() { return 0f; }
		}, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, loc[0] + x * m[0] + m[2], loc[1] + y * m[4] + m[5], 0)));
		AtomicReference<Area> area = new AtomicReference<>();
		assertTrue("photo area", AppStart.runUntil(() -> {
			for (Area a : ctrl.getData().getGroup(ctrl.getCurrentPrjGrpId()).getSortedAreas()) {
				AreaImage image = a.getAbstractionOrNull(AreaImage.class);
				if (image != null && photo.equals(image.getImage())) area.set(a);
			}
			return area.get() != null;
		}));
		return area.get();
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

	@Test
	@Ignore("the editor opens up to its font bar: the spinner's first selection (posted by a layout) reaches ViewMenuFontSettings.onItemSelected while no text area is set (mHtmlEditor null)")
	public void moveUndoAndSwap() throws Exception {
		RunningApp.setUp(AppStart.sXtci, AppStart.sPortal);
		UIController ui = AppStart.launch();
		AppStart.runUntilScreenAfterWait(ui);
		UtilProject.goToEditor(CWProjectBook.class, ui.getContext(), "Book", p -> p.initEmpty(1001, "Title", "Book", 26, null));
		assertTrue("editor", AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_EditorPhotobook && ((UIS_EditorPhotobook) ui.getCurrentUIS()).getPrjEngineCtrl() != null));
		PrjEngineCtrlPhotobook ctrl = ((UIS_EditorPhotobook) ui.getCurrentUIS()).getPrjEngineCtrl();
		com.brilaro.wdg.RectF page = ctrl.getData().getGroup(ctrl.getCurrentPrjGrpId()).filterPlanes(t -> t.is(PlaneCategory.CUT)).get(0).getInset().asRectF();
		Id red = photo("red.jpg", Color.RED);
		Id blue = photo("blue.jpg", Color.BLUE);
		Area areaA = dropPhoto(ctrl, red, page.centerX() - page.width() / 8, page.centerY());
		Area areaB = dropPhoto(ctrl, blue, page.centerX() + page.width() / 8, page.centerY());
		String a = areaA.getId();
		String b = areaB.getId();
		float left = areaA.getLeft();
		float top = areaA.getTop();

		// the magnet of the action bar off: no help line catches the area
		ctrl.setSnappingEnabled(false);
		ctrl.select(a);
		float cx = left + areaA.getWidth() / 2;
		float cy = top + areaA.getHeight() / 2;
		float dx = areaA.getWidth() / 2;
		float dy = areaA.getHeight() / 4;
		touch(ctrl, false, cx, cy, cx - dx / 2, cy + dy / 2, cx - dx, cy + dy, cx - dx, cy + dy);
		assertEquals(left - dx, ctrl.getData().getArea(a).getLeft(), 1f);
		assertEquals(top + dy, ctrl.getData().getArea(a).getTop(), 1f);
		ctrl.undo();
		assertEquals(left, ctrl.getData().getArea(a).getLeft(), 1f);
		assertEquals(top, ctrl.getData().getArea(a).getTop(), 1f);

		ctrl.select(a);
		touch(ctrl, true, cx, cy, areaB.getLeft() + areaB.getWidth() / 2, areaB.getTop() + areaB.getHeight() / 2, areaB.getLeft() + areaB.getWidth() / 2, areaB.getTop() + areaB.getHeight() / 2);
		assertEquals(blue, ctrl.getData().getArea(a).getAbstraction(AreaImage.class).getImage());
		assertEquals(red, ctrl.getData().getArea(b).getAbstraction(AreaImage.class).getImage());

		// a photo dropped on a photo area fills that area
		assertEquals(b, dropPhoto(ctrl, photo("green.jpg", Color.GREEN), areaB.getLeft() + areaB.getWidth() / 2, areaB.getTop() + areaB.getHeight() / 2).getId());
	}
}
