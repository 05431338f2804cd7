package de.brilaro.cewe.applib.core.ui.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.applib.eventbox.ui.UIS_EventBoxAssistDesign;
import de.brilaro.applib.eventbox.ui.UIS_EventBoxAssistPhotoselection;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.maic.config.MaicOverrideConfig;
import de.brilaro.cewe.applib_book.Gallery;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;

public class PhotoselectionStepTest extends AppStart {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/** The list of the photo step's current page. */
	static RecyclerView list(AbsUIS_Photoselection step) {
		return AppStart.findView(step.mFileSelection.currentView(), RecyclerView.class);
	}

	/**
	 * The event box's photo step (two photos, as the product page opens it) takes the user's
	 * gallery photos: one is too few to go on, two go on to the design step.
	 */
	@Test
	public void goesOnOnlyWithItsMinimumOfPhotos() throws Exception {
		RunningApp.setUp(AppStart.sXtci, AppStart.sPortal);
		// MAIC off: its media scan would walk the host's whole file system ("local-fs" from "/")
		RunningApp.offMain(() -> {
			MaicOverrideConfig.getInstance(RuntimeEnvironment.getApplication()).setOverride(true);
			return null;
		});
		UIController ui = AppStart.launch();
		// the start screen comes up after the setup: enter only once it shows
		assertTrue(AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_MainStart));
		File camera = mTmp.newFolder("DCIM", "Camera");
		RunningApp.offMain(() -> {
			Gallery.photos(camera, Gallery.minutes(1_600_000_000_000L, 3));
			return null;
		});

		// as the Easter box's product page goes on
		UIStates.setGoing(UIStates.UIDirection.Forward, ui, () -> new UIS_EventBoxAssistPhotoselection(ui,
				UIS_EventBoxAssistPhotoselection.createBundle(ui.getActivity(), 7997)));
		AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_EventBoxAssistPhotoselection && AppStart.findText(ui.getActivity().getWindow().getDecorView(), "Camera roll") != null);
		UIS_EventBoxAssistPhotoselection step = (UIS_EventBoxAssistPhotoselection) ui.getCurrentUIS();
		AppStart.click(ui.getActivity().getWindow().getDecorView(), "Camera roll");
		// the camera roll's folder, then its photos
		assertTrue(AppStart.runUntil(() -> list(step) != null && list(step).getChildCount() == 1));
		list(step).getChildAt(0).performClick();
		assertTrue(AppStart.runUntil(() -> list(step) != null && list(step).getChildCount() == 3));
		String next = ui.getActivity().getString(de.brilaro.cewe.applib.core.R.string.button_next);

		list(step).getChildAt(0).performClick();
		assertTrue(AppStart.runUntil(() -> step.getCurrentSelection().size() == 1));
		assertFalse(step.mBottomBar.isShown());
		AppStart.click(ui.getActivity().getWindow().getDecorView(), next);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertSame(step, ui.getCurrentUIS());

		list(step).getChildAt(1).performClick();
		assertTrue(AppStart.runUntil(() -> step.getCurrentSelection().size() == 2));
		assertTrue(step.mBottomBar.isShown());
		AppStart.click(ui.getActivity().getWindow().getDecorView(), next);
		assertTrue(AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_EventBoxAssistDesign));
	}
}
