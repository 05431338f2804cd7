package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.brilaro.wdg.Dimension;

import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.AIP_Resolution;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.IAreaInfoProvider;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.applib.core.utils.UtilAreaInnerMatrixKt;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.wdg.android.AndroidGraphics;

import dlpportal.DlpPortalServer;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import de.brilaro.cewe.applib.core.ui.task.prjcheck.ProjectCheckTest;
import std.Optional;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorAreaToolsTest {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * In a photobook of 40x30 photos, the selected image area's corner handle scales it and its
	 * rotate handle turns it as the touch engine computes; a photo moved off its area is fitted
	 * back to cover it; the editor's resolution info warns about the too small photo.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void handlesScaleAndRotateCropCoversAndSmallPhotoWarns() throws Exception {
		try (DlpPortalServer portal = DlpPortalServer.start(new File("stubs/dlpportal/files"))) {
			CWProjectBook book = ProjectCheckTest.smallPhotoBook(mTmp, portal.getUrl());
			Area a = ProjectCheckTest.firstImageArea(book);
			AreaHelper helper = AreaHelper.CreateWithProject(book);

			// the touch engine at view scale 1: the bottom right handle drags the corner along
			PTE_Cewe touch = new PTE_Cewe(RuntimeEnvironment.getApplication(), AndroidGraphics.getInstance(), 40, 1f, helper,
					new SnapController(), null);
			touch.setProject(book);
			touch.setProjectGroupId(GroupId.DoublePage3);
			touch.select(a);
			a.setRotation(0);
			float left = a.getLeft();
			float top = a.getTop();
			float w = a.getWidth();
			float h = a.getHeight();
			drag(touch, left + w, top + h, left + w * 1.5f, top + h * 1.5f);
			assertEquals(left, a.getLeft(), 0.5f);
			assertEquals(top, a.getTop(), 0.5f);
			assertEquals(w * 1.5f, a.getWidth(), 0.5f);
			assertEquals(h * 1.5f, a.getHeight(), 0.5f);
			// the rotate handle below the centre, dragged to the right of the centre, turns it by -90
			float cx = a.getLeft() + a.getWidth() / 2;
			float cy = a.getTop() + a.getHeight() / 2;
			drag(touch, cx, a.getTop() + a.getHeight() + 40, cx + a.getHeight(), cy);
			assertEquals(270, a.getRotation());

			// a photo moved and zoomed out of its area is fitted back to cover the area
			AreaImage img = a.getAbstraction(AreaImage.class);
			float[] m = new float[9];
			Matrix off = new Matrix();
			off.setScale(0.5f, 0.5f);
			off.postTranslate(a.getWidth(), 0);
			off.getValues(m);
			img.setImageMatrix(m);
			UtilAreaInnerMatrixKt.fitMatrix(img, new Dimension(40, 30));
			img.getImageMatrix(m);
			Matrix inv = new Matrix();
			off.setValues(m);
			off.invert(inv);
			RectF covered = new RectF(0, 0, a.getWidth(), a.getHeight());
			inv.mapRect(covered);
			assertTrue(covered.toString(), new RectF(-0.01f, -0.01f, 40.01f, 30.01f).contains(covered));

			// the editor's info on the area warns about the too small photo (the rating reads the app's sources: none)
			try {
				SourceManager.get();
			} catch (IllegalStateException notYet) {
				SourceManager.init();
			}
			Optional<IAreaInfoProvider.IAreaInfo> info = new AIP_Resolution(RuntimeEnvironment.getApplication(), helper).getInfo(a).await().get();
			assertTrue(info.isPresent() && info.get().isWarning());
		}
	}

	private static void drag(PTE_Cewe touch, float x0, float y0, float x1, float y1) {
		touch.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
		touch.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
		touch.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y1, 0));
	}
}
