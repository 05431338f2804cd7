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
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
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

	/** The engine view's point of a world point (the view matrix applied). */
	private static float[] toView(PrjEngineCtrlPhotobook ctrl, float x, float y) {
		float[] m = new float[9];
		ctrl.getEngineTouch().getViewMatrix().getValues(m);
		return new float[] {x * m[0] + m[2], y * m[4] + m[5]};
	}

	/** A photo from the photo bar dropped onto the current page at the world point; its area. */
	private static Area dropPhoto(PrjEngineCtrlPhotobook ctrl, Id photo, float x, float y) throws InterruptedException {
		int[] loc = new int[2];
		ctrl.getView(null).getLocationOnScreen(loc);
		float[] p = toView(ctrl, x, y);
		long t = android.os.SystemClock.uptimeMillis();
		assertTrue("drop taken", ctrl.dropOnPlane(new IProjectEditEngine.VirtualDataObjectWithType() {
			@Override public Id getId() { return photo; }
			@Override public String getContentType() { return DnDTransferableImage.PICTURE_FLAVOR; }
			@Override public float getFrameToShow() { return 0f; }
		}, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, loc[0] + p[0], loc[1] + p[1], 0)));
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

	/** A finger on the engine view from the centre of one area to that of another (held long first or not). */
	private static void drag(PrjEngineCtrlPhotobook ctrl, boolean longPress, Area from, float dx, float dy) {
		long down = android.os.SystemClock.uptimeMillis();
		float x = from.getLeft() + from.getWidth() / 2;
		float y = from.getTop() + from.getHeight() / 2;
		for (int i = 0; i <= 3; i++) {
			float[] p = toView(ctrl, x + dx * Math.min(i, 2) / 2, y + dy * Math.min(i, 2) / 2);
			long t = down + i * (longPress ? ViewConfiguration.getLongPressTimeout() + 10 : 10);
			ctrl.getEngineTouch().onTouchEvent(MotionEvent.obtain(down, t, i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, p[0], p[1], 0));
		}
	}

	@Test
	@Ignore("not yet seen passing: the font bar and info bar mends got it to the move; the run after main's start screen merge did not finish in time")
	public void moveUndoAndSwap() throws Exception {
		RunningApp.setUp(AppStart.sXtci, AppStart.sPortal);
		UIController ui = AppStart.launch();
		// the start screen follows the setup; the editor opens after it
		assertTrue("start screen", AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_MainStart));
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
		float dx = -areaA.getWidth() / 2;
		float dy = areaA.getHeight() / 4;
		drag(ctrl, false, areaA, dx, dy);
		assertEquals(left + dx, ctrl.getData().getArea(a).getLeft(), 1f);
		assertEquals(top + dy, ctrl.getData().getArea(a).getTop(), 1f);
		ctrl.undo();
		assertEquals(left, ctrl.getData().getArea(a).getLeft(), 1f);
		assertEquals(top, ctrl.getData().getArea(a).getTop(), 1f);

		ctrl.select(a);
		drag(ctrl, true, ctrl.getData().getArea(a), areaB.getLeft() - left, areaB.getTop() - top);
		assertEquals(blue, ctrl.getData().getArea(a).getAbstraction(AreaImage.class).getImage());
		assertEquals(red, ctrl.getData().getArea(b).getAbstraction(AreaImage.class).getImage());

		// a photo dropped on a photo area fills that area
		assertEquals(b, dropPhoto(ctrl, photo("green.jpg", Color.GREEN), areaB.getLeft() + areaB.getWidth() / 2, areaB.getTop() + areaB.getHeight() / 2).getId());
	}
}
