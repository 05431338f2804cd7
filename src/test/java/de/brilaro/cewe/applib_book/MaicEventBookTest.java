package de.brilaro.cewe.applib_book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.LongStream;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.maic.service.MaicService;
import de.brilaro.cewe.applib.core.maic.service.model.MaicEvent;
import de.brilaro.cewe.applib.core.maic.service.model.MaicMedia;
import de.brilaro.cewe.applib.core.ui.task.appsetup.ViewPartnerChooseByList;
import de.brilaro.cewe.applib_book.overview.PhotobookOverviewView;
import de.brilaro.cewe.applib_book.overview.UIS_PhotobookOverview;
import de.brilaro.cewe.applib.core.maic.views.ViewMaicEvent;
import de.brilaro.cewe.applib_book.views.ViewChooseMaicAutogeneratorEvent;
import de.brilaro.cewe.applib_book.views.ViewMaicAutogeneratorEvent;
import de.brilaro.uni_image.UniImage;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.tap_tap_wow.ViewTapTapWow;
import std.datasource.abstractions.dao.Id;

public class MaicEventBookTest extends AppStart {

	@Rule public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * An afternoon of 40 photos and, a month before, three photos become two events; the start
	 * screen's events tile lists the one meaningful event, and the book generated from it holds
	 * only that event's photos.
	 */
	@Test
	public void galleryEventBecomesABook() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File camera = mTmp.newFolder("DCIM", "Camera");
		Gallery.photos(camera, LongStream.concat(LongStream.of(Gallery.minutes(1_591_000_000_000L, 3)),
			LongStream.of(Gallery.minutes(1_594_000_000_000L, 40))).toArray());
		// the first-run setup as a new user takes it: a partner, yes
		UIController ui = AppStart.launch();
		assertTrue(AppStart.runUntil(() -> AppStart.findView(ui, ViewPartnerChooseByList.class) != null));
		AppStart.click(AppStart.findView(ui, ViewPartnerChooseByList.class), "Photo shop Germany");
		AppStart.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ui.getContext().getString(R.string.yes));

		// the tile shows the event once it is known: its cover picture and its title
		ViewTapTapWow tile = PhotobookFlowTest.until(ui, "events tile", () -> {
			ViewTapTapWow t = AppStart.findView(ui, ViewTapTapWow.class);
			return t != null && t.hasOnClickListeners() ? t : null;
		});
		PhotobookFlowTest.until(ui, "the tile's event", () -> shows(AppStart.findView(tile, ViewMaicEvent.class), R.id.title) ? true : null);
		// its cover 3:2 across the tile (it took the photo's own height)
		View cover = AppStart.findView(tile, ViewMaicEvent.class).findViewById(R.id.image);
		assertEquals(cover.getWidth() / 1.5f, cover.getHeight(), 1);
		tile.performClick();
		RecyclerView list = PhotobookFlowTest.until(ui, "event list", () -> {
			ViewChooseMaicAutogeneratorEvent events = AppStart.findView(ui, ViewChooseMaicAutogeneratorEvent.class);
			return events != null && events.mList.getAdapter() != null && events.mList.getChildCount() > 1 ? events.mList : null;
		});
		assertEquals("the header and the meaningful event", 2, list.getAdapter().getItemCount());
		// the event's row: its cover picture in the row, its title once below it
		ViewMaicAutogeneratorEvent row = (ViewMaicAutogeneratorEvent) list.getChildAt(1);
		PhotobookFlowTest.until(ui, "the event's cover and title", () -> (shows(row.getEvent(), R.id.image) || shows(row.getEvent(), R.id.image2)) && row.getTitle().length() > 0 ? true : null);
		assertTrue(row.getEvent().getHeight() > 0 && row.getTitle().getTop() >= row.getEvent().getBottom() && row.getTitle().getBottom() <= row.getHeight());
		assertTrue(!row.getEvent().findViewById(R.id.title).isShown());
		list.getChildAt(1).performClick();
		PhotobookFlowTest.until(ui, "the overview's pages", () -> ui.getCurrentUIS() instanceof UIS_PhotobookOverview
			&& AppStart.findView(ui, PhotobookOverviewView.class).getRecyclerView().getAdapter() != null ? true : null);

		RunningApp.offMain(() -> {
			MaicEvent[] events = MaicService.getInstance(app).getEvents();
			assertEquals(2, events.length);
			Set<Id> ofEvent = new HashSet<>();
			for (MaicMedia m : events[0].getMedia()) ofEvent.add(m.getId());
			assertEquals(40, ofEvent.size());
			Set<Id> placed = Gallery.placed(AbsApplicationCewe.getInstance(app).getWorkingProject(null));
			assertTrue("photos of the event only: " + placed, !placed.isEmpty() && ofEvent.containsAll(placed));
			// once stopped, the service fails a reader of its events instead of keeping it waiting
			MaicService.getInstance(app).destroy();
			assertThrows(RuntimeException.class, () -> MaicService.getInstance(app).getEvents());
			return null;
		});
	}

	/** Whether the event view shows its content (not its progress): the view of the id shown, a picture with its bitmap, a text not empty. */
	private static boolean shows(ViewMaicEvent event, int id) {
		View v = event == null ? null : event.findViewById(id);
		return v != null && v.isShown() && (v instanceof TextView ? ((TextView) v).length() > 0 : ((UniImage) v).getDrawable() != null);
	}
}
