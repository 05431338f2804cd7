/*
 * Drives the photo zoom of the launched app in two steps on one ExpandedImageView. First it zooms
 * a file that is never created and waits until the viewer reports it is no longer zoomed. Then it
 * writes a 640x360 JPEG, zooms that file through the same viewer and waits for its decoded bitmap.
 * The preview's background must be a colour of 0, so no coloured bars show beside the wide photo.
 * Reusing one viewer means the second zoom also checks that the ended first zoom left it able to
 * zoom again.
 */
package de.brilaro.cewe.applib.core.ui.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;

import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.ui.views.ExpandedImageView;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/** The photo zoom of the photo steps: a photo whose preview fails, then one that loads. */
public class ZoomedPhotoTest extends AppStart {

	/** A photo whose preview cannot be read ends its zoom, so the next photo is zoomed; one of another shape
	 * than the screen shows no coloured bars beside it. */
	@Test
	public void aFailedZoomEndsAndAZoomedPhotoHasNoColouredBars() throws Exception {
		// Both stub services are registered before the launch, because the start screen awaited
		// below is reached only after the app has set up against them.
		RunningApp.setUp(AppStart.sXtci, AppStart.sPortal);
		UIController ui = AppStart.launch();
		assertTrue(AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_MainStart));
		ExpandedImageView viewer = new ExpandedImageView(ui.getActivity());
		viewer.setHideActionBarOnZoom(false);
		File gone = new File(Environment.getExternalStorageDirectory(), "gone.jpg");
		// The file is never written, so reading its preview fails and the zoom has to end by
		// itself; the thumb is a bare new view in the activity.
		viewer.zoomImageFromThumb(new View(ui.getActivity()), Id.create(VFS.getDefault().getId(), Path.fromFile(gone)), -1);
		// Without this wait the second zoom could start while the failed one is still open, and
		// the assertions would no longer be about the second photo.
		assertTrue(AppStart.runUntil(() -> !viewer.isZoomed()));
		File wide = new File(Environment.getExternalStorageDirectory(), "wide.jpg");
		try (OutputStream out = new FileOutputStream(wide)) {
			// 640x360 is wider than a portrait screen, so a viewer that fills the spare space with
			// a colour would show it in the background checked at the end.
			Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		viewer.zoomImageFromThumb(new View(ui.getActivity()), Id.create(VFS.getDefault().getId(), Path.fromFile(wide)), -1);
		// The preview is the first child of the ViewImage2 found inside the viewer; the cast
		// throws if that child is not an ImageView.
		ImageView preview = (ImageView) AppStart.findView(viewer, ViewImage2.class).getChildAt(0);
		// Both parts are needed: the drawable may already be a BitmapDrawable before its bitmap is
		// set.
		assertTrue(AppStart.runUntil(() -> preview.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) preview.getDrawable()).getBitmap() != null));
		// A colour of 0 is fully transparent; the cast throws a ClassCastException if the
		// background is not a ColorDrawable.
		assertEquals(0, ((ColorDrawable) preview.getBackground()).getColor());
	}
}
