package de.brilaro.cewe.applib.core.ui.task.editor_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import de.brilaro.applib.eventbox.editor.EventBoxProject;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.maic.config.MaicOverrideConfig;
import de.brilaro.cewe.applib.core.ui.views.editor.ImageButtonWithText;
import de.brilaro.cewe.applib_book.Gallery;
import de.brilaro.cewe.applib.core.ui.views.filepicker.ViewNewFileSelection;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.event_box.CWProjectEventBox;
import de.brilaro.cewe.event_box.ProjectDocumentEventBox;
import de.brilaro.cewe.grendelppm.PreviewWidget;
import de.brilaro.cewe.grendelppm.TextureViewWidget;
import de.brilaro.cewe.grendelppm.context.BuildContextWidgetTree;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import std.datasource.abstractions.dao.Id;

public class EditorNewTest extends AppStart {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * The single-page editor, as the event box overview opens it on the outer cover: its photo
	 * shows in the page, the slip case shows over it by its button, the 90° button turns it, and a photo the
	 * picker hands back replaces it and is drawn.
	 */
	@Test
	public void rotatesAndReplacesThePagesPhoto() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		RunningApp.setUp(AppStart.sXtci, AppStart.sPortal);
		// MAIC off: its media scan would walk the host's whole file system ("local-fs" from "/")
		RunningApp.offMain(() -> {
			MaicOverrideConfig.getInstance(app).setOverride(true);
			return null;
		});
		UIController ui = AppStart.launch();
		// the start screen comes up after the setup: go on only once it shows
		assertTrue(AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_MainStart));
		Activity main = ui.getActivity();
		File camera = mTmp.newFolder("DCIM", "Camera");
		List<Id> photos = RunningApp.offMain(() -> {
			Gallery.photos(camera, Gallery.minutes(1_600_000_000_000L, 3));
			return Gallery.ids();
		});
		// the event box of two photos as its overview makes and saves it
		String projectId = RunningApp.offMain(() -> {
			CWProjectEventBox prj = AbsApplicationCewe.getWorkspace(app).create(CWProjectEventBox.class, "Easter", DTProjectStatus.ProjectStatus.Normal).get();
			ProjectDocumentEventBox doc = EventBoxProject.createEmptyProject(app, 7997, null, prj.getData(), photos.get(0), photos.get(1));
			prj.setModel(doc);
			EventBoxProject.saveProject(app, prj);
			return prj.getId();
		});

		// as the overview's edit of the outer cover
		ActivityEditor.startActivity(main, projectId, GroupId.OuterCover, null);
		ActivityEditor editor = Robolectric.buildActivity(ActivityEditor.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		assertTrue(AppStart.runUntil(() -> editor.findViewById(R.id.view_editor) != null
				&& ((ViewEditor) editor.findViewById(R.id.view_editor)).getUserImageMatrix() != null));
		ViewEditor view = editor.findViewById(R.id.view_editor);
		assertEquals(photos.get(0), view.getUserImageId());
		// the system gives the render view its surface: the page's frames run from here on
		TextureViewWidget live = editor.findViewById(R.id.case_editor_render_view);
		live.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 400, 400);

		// the slip case shown over the page by its button, which then offers to hide it
		Bitmap plain = PreviewWidget.renderWidgetBitmapOrThrow(app, 200, 200, view.getWidgetProject());
		ImageButtonWithText slipcase = editor.findViewById(R.id.case_editor_button_showhide_overlay);
		slipcase.findViewById(R.id.image_text_button_button).performClick();
		assertTrue(AppStart.runUntil(() -> AppStart.findText(slipcase, app.getString(R.string.editor_hide_slipcase)) != null));
		assertTrue(AppStart.runUntil(() -> !plain.sameAs(PreviewWidget.renderWidget(app, 200, 200, view.getWidgetProject()).getBitmap())));

		// the live view's last frame (a TextureView shows nothing under Robolectric): the first photo's red (Gallery: photo i has hue i*120)
		Field tree = TextureViewWidget.class.getDeclaredField("buildContextWidgetTree");
		Field frame = BuildContextWidgetTree.class.getDeclaredField("frame");
		tree.setAccessible(true);
		frame.setAccessible(true);
		Bitmap shown = (Bitmap) frame.get(tree.get(live));
		assertTrue(AppStart.runUntil(() -> Color.red(shown.getPixel(20, 200)) > Color.blue(shown.getPixel(20, 200)) + 60));
		Matrix before = new Matrix(view.getUserImageMatrix());
		editor.findViewById(R.id.case_editor_rotate_90).performClick();
		assertTrue(AppStart.runUntil(() -> !before.equals(view.getUserImageMatrix())));

		// the swap button takes taps on its inner button
		editor.findViewById(R.id.case_editor_button_swap).findViewById(R.id.image_text_button_button).performClick();
		// the picker: the third photo, then its OK
		ActivityFilePicker picker = ProductFlow.started(editor, ActivityFilePicker.class);
		assertTrue(AppStart.runUntil(() -> picker.findViewById(R.id.fileselection) != null));
		ViewNewFileSelection selection = picker.findViewById(R.id.fileselection);
		selection.getFileSelection().select(List.of(photos.get(2)));
		assertTrue(AppStart.runUntil(() -> !selection.getFileSelection().getSelectedFiles().isEmpty()));
		picker.findViewById(R.id.next_button).performClick();
		ProductFlow.finished(editor, picker);
		assertTrue(AppStart.runUntil(() -> photos.get(2).equals(view.getUserImageId())));
		// the frames go on and draw the new photo (the third's blue) once it is loaded, with no further touch
		assertTrue(AppStart.runUntil(() -> Color.blue(shown.getPixel(20, 200)) > Color.red(shown.getPixel(20, 200)) + 60));
		assertNull(live.getRenderError());
	}
}
