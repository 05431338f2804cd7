package de.brilaro.cewe.cewefotowelt.ui.task.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;
import org.robolectric.shadows.ShadowToast;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.Config;
import de.brilaro.android.core.ui.dnd.DnDTransferableImage;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.AreaInfosEdit;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPhotobook;
import de.brilaro.cewe.applib.core.ui.task.editor.views.flownavigation.ViewFlowNavigation;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.athentech.perfectlyclear.PerfectlyClearDefault;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/** The photobook editor as the program opens a new book, two photos dropped from the photo bar on a page: a drag
 * moves one and undo puts it back; a long press dragged onto the other swaps their photos; a drop of a small photo
 * on a photo fills it and is warned of at once as too low; an effect dragged from its bar takes a photo and is drawn;
 * one dropped on a text box over a photo goes onto the photo;
 * the storyboard's × takes a spread out and puts an empty one before the last. */
public class EditorPhotobookTest extends AppStart {
	@Rule public TemporaryFolder mTmp = new TemporaryFolder();

	/** A photo (one colour) from the photo bar dropped onto the page at the world point; its area. */
	private Area dropPhoto(PrjEngineCtrlPhotobook ctrl, int color, float x, float y) throws Exception {
		File f = mTmp.newFile(color + ".jpg");
		Bitmap bmp = Bitmap.createBitmap(color == Color.GREEN ? 40 : 400, color == Color.GREEN ? 30 : 300, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(f)) { bmp.compress(Bitmap.CompressFormat.JPEG, 90, out); }
		Id photo = Id.create(VFS.getDefault().getId(), Path.fromFile(f));
		int[] loc = new int[2];
		ctrl.getView(null).getLocationOnScreen(loc);
		float[] p = {x, y};
		ctrl.getEngineTouch().getViewMatrix().mapPoints(p, p);
		assertTrue("drop taken", ctrl.dropOnPlane(new IProjectEditEngine.VirtualDataObjectWithType() {
			@Override public Id getId() { return photo; }
			@Override public String getContentType() { return DnDTransferableImage.PICTURE_FLAVOR; }
			@Override public float getFrameToShow() { return 0f; }
		}, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, loc[0] + p[0], loc[1] + p[1], 0)));
		Area[] area = new Area[1];
		assertTrue("photo area", AppStart.runUntil(() -> (area[0] = ctrl.getData().getGroup(ctrl.getCurrentPrjGrpId()).getSortedAreas()
				.stream().filter(a -> a.hasAbstraction(AreaImage.class) && photo.equals(a.getAbstraction(AreaImage.class).getImage())).findFirst().orElse(null)) != null));
		return area[0];
	}

	/** A finger on the engine view from the centre of the area on by dx, dy (world), held long first or not. */
	private static void drag(PrjEngineCtrlPhotobook ctrl, boolean longPress, Area from, float dx, float dy) {
		for (int i = 0; i <= 3; i++) {
			float f = i == 0 ? 0 : i == 1 ? .25f : 1; // the first move just past the touch slop, still on the area
			float[] p = {from.getLeft() + from.getWidth() / 2 + dx * f, from.getTop() + from.getHeight() / 2 + dy * f};
			ctrl.getEngineTouch().getViewMatrix().mapPoints(p, p);
			ctrl.getEngineTouch().onTouchEvent(MotionEvent.obtain(0, i * (longPress ? ViewConfiguration.getLongPressTimeout() + 10 : 10), i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, p[0], p[1], 0));
		}
	}

	/** The colour at the world point of the current page's preview, as the editor draws it. */
	public static int previewPixel(AbsPrjEngineCtrl<?> ctrl, float x, float y) throws Exception {
		android.graphics.RectF b = new android.graphics.RectF();
		for (Plane p : ctrl.getData().getGroup(ctrl.getCurrentPrjGrpId()).filterPlanes(t -> true)) {
			com.brilaro.wdg.RectF i = p.getInset().asRectF();
			b.union(i.left, i.top, i.right, i.bottom);
		}
		float s = 0.25f;
		Bitmap bmp = Bitmap.createBitmap(Math.round(b.width() * s), Math.round(b.height() * s), Bitmap.Config.ARGB_8888);
		RunningApp.offMain(() -> {
			ctrl.getEngineRender().drawGroupPreview(AndroidGraphics.getInstance().createCanvas(AndroidBitmap.wrap(bmp)), ctrl.getCurrentPrjGrpId(), bmp.getWidth(), bmp.getHeight(), null, null);
			return null;
		});
		return bmp.getPixel(Math.round((x - b.left) * s), Math.round((y - b.top) * s));
	}

	@Test
	public void moveUndoSwapAndDrop() throws Exception {
		UIController ui = ProductFlow.up();
		UtilProject.goToEditor(CWProjectBook.class, ui.getContext(), "Book", p -> p.initEmpty(1001, "Title", "Book", 26, null));
		assertTrue("editor", AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_EditorPhotobook && ((UIS_EditorPhotobook) ui.getCurrentUIS()).getPrjEngineCtrl() != null));
		PrjEngineCtrlPhotobook ctrl = ((UIS_EditorPhotobook) ui.getCurrentUIS()).getPrjEngineCtrl();
		com.brilaro.wdg.RectF page = ctrl.getData().getGroup(ctrl.getCurrentPrjGrpId()).filterPlanes(t -> t.is(PlaneCategory.CUT)).get(0).getInset().asRectF();
		Area areaA = dropPhoto(ctrl, Color.RED, page.centerX() - page.width() / 4, page.centerY());
		Area areaB = dropPhoto(ctrl, Color.BLUE, page.centerX() + page.width() / 4, page.centerY());
		String a = areaA.getId(), b = areaB.getId();
		Id red = areaA.getAbstraction(AreaImage.class).getImage(), blue = areaB.getAbstraction(AreaImage.class).getImage();
		float left = areaA.getLeft(), top = areaA.getTop();
		ctrl.setSnappingEnabled(false); // the action bar's magnet off: no help line catches the area
		ctrl.select(a);
		drag(ctrl, false, areaA, -400, 300);
		assertEquals(left - 400, ctrl.getData().getArea(a).getLeft(), 1f);
		assertEquals(top + 300, ctrl.getData().getArea(a).getTop(), 1f);
		ctrl.undo();
		assertEquals(left, ctrl.getData().getArea(a).getLeft(), 1f);
		assertEquals(top, ctrl.getData().getArea(a).getTop(), 1f);
		ctrl.select(a);
		drag(ctrl, true, ctrl.getData().getArea(a), areaB.getLeft() - left, 0);
		assertEquals(blue, ctrl.getData().getArea(a).getAbstraction(AreaImage.class).getImage());
		assertEquals(red, ctrl.getData().getArea(b).getAbstraction(AreaImage.class).getImage());
		assertEquals(b, dropPhoto(ctrl, Color.GREEN, areaB.getLeft() + areaB.getWidth() / 2, areaB.getTop() + areaB.getHeight() / 2).getId());
		// the small photo is rated too low; an effect from its bar onto the photo
		ProductFlow.until(ui, "low resolution", () -> AreaHelper.CreateWithProject(ctrl.getProject()).checkResQuality(ctrl.getData().getArea(b).getAbstraction(AreaImage.class)) == AreaHelper.ResQuality.LOW);
		// its warning shows at once, not only once the book is opened again
		java.lang.reflect.Field infos = PEE_Cewe.class.getDeclaredField("mAreaInfos");
		infos.setAccessible(true);
		AreaInfosEdit warnings = (AreaInfosEdit) infos.get(ctrl.getEngineEdit());
		ProductFlow.until(ui, "warning", () -> warnings.drawAreaInfo(ctrl.getData().getArea(b), new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)), true, 100, 100, 0, false));
		// an effect from its bar onto the photo on screen (the left one)
		Area onScreen = ctrl.getData().getArea(a);
		EditorTextBarTest.dropFromBar(ui, ctrl, AbsBarController.TT_Effects.class, R.string.editor_tool_effects, new float[] {onScreen.getLeft() + onScreen.getWidth() / 2, onScreen.getTop() + onScreen.getHeight() / 2});
		ProductFlow.until(ui, "effect", () -> onScreen.getAbstraction(AreaImage.class).getImageEffects() != null && !onScreen.getAbstraction(AreaImage.class).getImageEffects().isEmpty());
		// the effect's settings are its filter's, and a copy of the book (as it is saved) keeps them
		assertTrue(onScreen.getAbstraction(AreaImage.class).getImageEffects().get(0) instanceof PerfectlyClearDefault.Settings);
		ProjectDocument copy = ProjectDocument.createCopy(ctrl.getData());
		assertTrue(copy.getArea(a).getAbstraction(AreaImage.class).getImageEffects().get(0) instanceof PerfectlyClearDefault.Settings);
		assertTrue(copy.removeArea(a)); // and an area can be removed from such a copy
		// the photo (blue since the swap) is drawn with its effect in the page preview
		int px = previewPixel(ctrl, onScreen.getLeft() + onScreen.getWidth() / 2, onScreen.getTop() + onScreen.getHeight() / 2);
		assertTrue(Integer.toHexString(px), Color.blue(px) > Color.red(px) + 100);
		// with its effect taken off, an effect dropped on a text box over the photo passes the text box and goes onto the photo
		onScreen.getAbstraction(AreaImage.class).setImageEffects(new java.util.ArrayList<>());
		Area text = ctrl.getData().addArea(ctrl.getCurrentPrjGrpId(), SubGroupId.USER(), AreaType.Html);
		text.setLeft(onScreen.getLeft());
		text.setTop(onScreen.getTop());
		text.setWidth(onScreen.getWidth());
		text.setHeight(onScreen.getHeight());
		text.getAbstraction(AreaHtml.class).setEmpty(true);
		EditorTextBarTest.dropFromBar(ui, ctrl, AbsBarController.TT_Effects.class, R.string.editor_tool_effects, new float[] {onScreen.getLeft() + onScreen.getWidth() / 2, onScreen.getTop() + onScreen.getHeight() / 2});
		ProductFlow.until(ui, "effect under the text box", () -> !onScreen.getAbstraction(AreaImage.class).getImageEffects().isEmpty());
		// the storyboard's × on the second spread of the book at its fewest pages: the third takes its place, an empty spread
		// of the book's layout comes before the last, the storyboard says so, the book keeps its pages
		Group third = ctrl.getData().getGroup(GroupId.DoublePage2);
		AppStart.click(AppStart.findView(ui, ViewFlowNavigation.class).findViewWithTag(GroupId.DoublePage1), "×");
		assertSame(third, ctrl.getData().getGroup(GroupId.DoublePage1));
		assertTrue(ShadowToast.showedToast(ui.getContext().getString(R.string.editor_storyboard_empty_page_appended)));
		assertEquals(15, ctrl.getGroupIdsOrdered().size());
		assertEquals(new HashSet<>(Arrays.asList("page_production_background_left_DoublePage12", "page_production_background_right_DoublePage12")),
				ctrl.getData().getGroup(GroupId.DoublePage12).getSortedAreas().stream().map(Area::getId).collect(Collectors.toSet()));
		assertEquals(ctrl.getData().getPlaneBounds(GroupId.DoublePage11, PlaneType.SinglePageCut), ctrl.getData().getPlaneBounds(GroupId.DoublePage12, PlaneType.SinglePageCut));
	}
}
