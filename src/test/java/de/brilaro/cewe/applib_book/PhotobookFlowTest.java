package de.brilaro.cewe.applib_book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ViewProjectInCart;
import de.brilaro.cewe.applib.core.ui.task.styleselection.StyleSelectionPreviewView;
import de.brilaro.cewe.applib.core.ui.views.filepicker.ViewNewFileSelection;
import de.brilaro.cewe.applib_book.assistent.config.PhotobookConfigOverview;
import de.brilaro.cewe.applib_book.assistent.config.SelectionFromListActivity;
import de.brilaro.cewe.applib_book.overview.PhotobookOverviewView;
import de.brilaro.cewe.applib_book.overview.UIS_PhotobookOverview;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewTile_ProductPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook.UIS_PhotobookPIP;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.shoppingcart.Order;
import de.brilaro.uni_image.UniImage;
import std.datasource.abstractions.dao.Id;

public class PhotobookFlowTest extends AppStart {

	@Rule public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * The photobook as the user makes it: start screen tile, format, the gallery's photos, title, the
	 * first style, page count; the book's overview shows its pages, its cart button orders it.
	 */
	@Test
	public void startScreenTileMakesABookOfTheGalleryIntoTheCart() throws Exception {
		RunningApp.setUp(AppStart.sXtci, AppStart.sPortal);
		UIController ui = AppStart.launch();
		List<Id> photos = RunningApp.offMain(() -> {
			Gallery.photos(mTmp.newFolder("DCIM", "Camera"), Gallery.minutes(1_600_000_000_000L, 12));
			return Gallery.ids();
		});

		until(ui, "start screen tile", () -> ui.getCurrentUIS() instanceof UIS_MainStart ? AppStart.findView(ui, ViewTile_ProductPhotobook.class) : null).performClick();
		// the format's picture (a drawable the overview names by its id), then format, cover and paper each from its list
		until(ui, "the format's picture", () -> ui.getCurrentUIS() instanceof UIS_PhotobookPIP
			? AppStart.findView(AppStart.findView(ui, PhotobookConfigOverview.class), UniImage.class).getDrawable() : null);
		for (int option : new int[] {R.id.option_size, R.id.option_cover, R.id.option_paper}) choose(ui, option);
		next(ui, "UIS_PhotobookPIP");
		ViewNewFileSelection selection = until(ui, "photo selection", () -> AppStart.findView(ui, ViewNewFileSelection.class));
		selection.getFileSelection().select(photos);
		until(ui, "the photos selected", () -> selection.getFileSelection().getSelectedFiles().size() == photos.size() ? true : null);
		next(ui, "UIS_AutogeneratorPhotoselection");
		next(ui, "UIS_AssistentTitlePB");
		// the first style of the list (the app's styles fetched in advance)
		until(ui, "a style", () -> Optional.ofNullable(AppStart.findView(ui, StyleSelectionPreviewView.class)).filter(View::hasOnClickListeners).orElse(null)).performClick();
		next(ui, "UIS_StyleSelectionPhotobook");
		// 30 pages, more than photos: the book's pages beyond the 26 of the article are priced as page packs
		until(ui, "the page count", () -> ui.getCurrentUIS().getClass().getSimpleName().equals("UIS_AutoGenConfigurePages")
			&& nextButton(ui.getActivity().getWindow().getDecorView()) != null ? (SeekBar) ui.getActivity().findViewById(R.id.pages_select) : null).setProgress(2);
		next(ui, "UIS_AutoGenConfigurePages");
		until(ui, "the overview's pages", () -> ui.getCurrentUIS() instanceof UIS_PhotobookOverview ? Optional.ofNullable(AppStart.findView(ui,
			PhotobookOverviewView.class).getRecyclerView().getAdapter()).filter(pages -> pages.getItemCount() > 1).orElse(null) : null);
		String price = until(ui, "the overview's price", () -> Optional.of(((TextView) ui.getActivity().findViewById(R.id.info_text)).getText().toString())
			.filter(text -> text.matches(".*\\d.*")).orElse(null));
		next(ui, "UIS_PhotobookOverview");
		until(ui, "the cart", () -> {
			// the project check's list of issues, if any, goes on to the order
			View order = ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing() ? null : nextButton(ShadowDialog.getLatestDialog().getWindow().getDecorView());
			if (order != null) order.performClick();
			return ui.getCurrentUIS() instanceof UIS_Shoppingcart ? true : null;
		});

		ViewProjectInCart line = until(ui, "the cart's line", () -> Optional.ofNullable(AppStart.findView(ui, ViewProjectInCart.class))
			.filter(l -> l.getModel().getTotalPriceMoney() != null).orElse(null));
		assertEquals(price.replaceAll("\\D", ""), Formatter.formatMoney(ui.getContext(), line.getModel().getTotalPriceMoney()).replaceAll("\\D", ""));

		RunningApp.offMain(() -> {
			Context app = RuntimeEnvironment.getApplication();
			List<Order> orders = AbsApplicationCewe.getMCart(app).getCartmanager().getCart().getOrders();
			assertEquals(1, orders.size());
			CWProject book = AbsApplicationCewe.getWorkspace(app).load(orders.get(0).getContentId()).get();
			assertEquals(new HashSet<>(photos), Gallery.placed(book));
			// spread over all 30 pages: the last double page (its left page the book's last) holds a photo
			Group last = ((ProjectDocumentBook) book.getModel().get()).getGroups().stream().filter(g -> g.getId().name().startsWith("DoublePage"))
				.max(Comparator.comparingInt(g -> g.getId().getLogicalPageNumber())).get();
			assertTrue(last.getSortedAreas().stream().anyMatch(a -> a.getType() == AreaType.Image && a.getAbstraction(AreaImage.class).getImage() != null));
			return null;
		});
	}

	/** Taps the option of the book's configuration and applies what its list, opened for the result, preselects. */
	static void choose(UIController ui, int option) throws Exception {
		ShadowActivity main = shadowOf(ui.getActivity());
		ui.getActivity().findViewById(option).performClick();
		until(ui, "the list of option " + option, main::peekNextStartedActivityForResult);
		Intent list = main.getNextStartedActivityForResult().intent;
		SelectionFromListActivity selection = Robolectric.buildActivity(SelectionFromListActivity.class, list).setup().get();
		nextButton(selection.getWindow().getDecorView()).performClick();
		main.receiveResult(list, 0, shadowOf(selection).getResultIntent());
	}

	/** Runs the app until the supplier gives a value (the step's view), failing with the step's name. */
	static <T> T until(UIController ui, String step, Supplier<T> found) throws Exception {
		if (AppStart.runUntil(() -> found.get() != null)) return found.get();
		AppStart.writeScreenshot(ui, new File("target/" + step + ".png"));
		throw new AssertionError("no " + step + " on " + ui.getCurrentUIS());
	}

	/** Taps the next button (text or icon) of the screen's bottom bar once that screen shows and wires it. */
	static void next(UIController ui, String screen) throws Exception {
		until(ui, "next button on " + screen, () -> ui.getCurrentUIS().getClass().getSimpleName().equals(screen)
			? nextButton(ui.getActivity().getWindow().getDecorView()) : null).performClick();
	}

	static View nextButton(View v) {
		if ((v.getId() == R.id.next_button || v.getId() == R.id.next_button_icon) && v.isShown() && v.isEnabled() && v.hasOnClickListeners()) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = nextButton(((ViewGroup) v).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}
}
