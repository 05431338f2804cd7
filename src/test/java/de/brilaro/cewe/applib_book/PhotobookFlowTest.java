package de.brilaro.cewe.applib_book;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.ui.task.styleselection.StyleSelectionPreviewView;
import de.brilaro.cewe.applib.core.ui.views.filepicker.ViewNewFileSelection;
import de.brilaro.cewe.applib_book.PricePopup.PhotobookPricePopupView;
import de.brilaro.cewe.applib_book.assistent.config.PhotobookConfigActivity;
import de.brilaro.cewe.applib_book.assistent.config.PhotobookConfigOverview;
import de.brilaro.cewe.applib_book.assistent.config.SelectionFromListActivity;
import de.brilaro.cewe.applib_book.overview.PhotobookOverviewControllerView;
import de.brilaro.cewe.applib_book.overview.PhotobookOverviewView;
import de.brilaro.cewe.applib_book.overview.UIS_PhotobookOverview;
import de.brilaro.cewe.applib_book.overview.ViewPhotobookOverviewHalfpage;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.EditorTextBarTest;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewTile_ProductPhotobook;
import de.brilaro.shoppingcart.Order;
import std.datasource.abstractions.dao.Id;
import static org.junit.Assert.assertTrue;
import android.widget.SeekBar;
import java.util.Comparator;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ViewProjectInCart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook.UIS_PhotobookPIP;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.applib.core.ui.task.PhotoselectionStepTest;
import de.brilaro.uni_image.UniImage;
import de.brilaro.cewe.applib_book.utils.UtilPhotobook;

public class PhotobookFlowTest extends AppStart {

	@Rule public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * The photobook as the user makes it: start screen tile, another format from its list, the gallery's photos, title, the
	 * first style, page count; the book's overview shows its pages, its settings bubble opens the
	 * cover list, whose other cover the book takes, its cart button orders it at the overview's price.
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
		// the format's picture (a drawable the overview names by its id); another format, then cover and paper, each from its list
		PhotobookConfigOverview config = until(ui, "the format's picture", () -> Optional.ofNullable(AppStart.findView(ui, PhotobookConfigOverview.class))
			.filter(c -> ui.getCurrentUIS() instanceof UIS_PhotobookPIP && PhotoselectionStepTest.photo(AppStart.findView(c, UniImage.class))).orElse(null));
		int preset = config.getArticleId();
		until(ui, "the format's name", () -> Optional.ofNullable(config.<View>findViewById(R.id.option_size)).map(o -> ((TextView) o.findViewById(R.id.config_option_choice)).getText().toString())
			.filter(n -> !n.isEmpty() && !n.equals(ui.getContext().getString(R.string.todo_placeholder))).orElse(null));
		// the price whole beside the setup button; the options hold no picture frame of their own (the pager shows the pictures)
		priceWholeBesideTheButton(ui, config.findViewById(R.id.bottom_bar));
		assertEquals(null, config.findViewById(R.id.config_option_imageframe));
		// the options below the format's picture; the setup button, further on, by a tap where it shows
		assertTrue("options under the picture", screenY(config.findViewById(R.id.option_cover)) >= screenY(config.findViewById(R.id.photobook_config_pager)) + config.findViewById(R.id.photobook_config_pager).getHeight());
		until(ui, "format", () -> Optional.ofNullable(config.<View>findViewById(R.id.option_size)).filter(View::isShown).orElse(null)).performClick();
		SelectionFromListActivity list = ProductFlow.started(ui.getActivity(), SelectionFromListActivity.class);
		until(ui, "another format", () -> otherRow(list.findViewById(R.id.photobook_config_recycler))).performClick();
		nextButton(list.getWindow().getDecorView()).performClick();
		ProductFlow.finished(ui.getActivity(), list);
		until(ui, "the format applied", () -> config.getArticleId() != preset ? true : null);
		// the A4 format's other cover (its softcover), then its other paper (photo paper, a hardcover's), each by its name; the book takes each
		choose(ui, R.id.option_cover);
		until(ui, "the softcover taken", () -> choice(config, R.id.option_cover).equals(ui.getContext().getString(R.string.as_cover_soft)) ? true : null);
		int soft = config.getArticleId();
		choose(ui, R.id.option_paper);
		until(ui, "the photo paper taken", () -> config.getArticleId() != soft
			&& choice(config, R.id.option_paper).equals(ui.getContext().getString(R.string.as_paper_photopaper_glossy)) ? true : null);
		ProductFlow.touch(until(ui, "setup button", () -> nextButton(config)));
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
		// the spread's two pages (their pictures shown) one size, meeting at the spine
		View spread = ui.getActivity().findViewById(R.id.preview_layout);
		View[] page = until(ui, "the spread's pictures", () -> Optional.ofNullable(spread.findViewById(de.brilaro.cewe.applib.book.R.id.photobookOverviewRight))
			.map(r -> new View[] {spread.findViewById(de.brilaro.cewe.applib.book.R.id.photobookOverviewLeft).findViewById(de.brilaro.cewe.applib.book.R.id.image),
				((View) r).findViewById(de.brilaro.cewe.applib.book.R.id.image)})
			.filter(p -> p[1].isShown() && ((android.widget.ImageView) p[0]).getDrawable() != null && ((android.widget.ImageView) p[1]).getDrawable() != null).orElse(null));
		int[] at0 = new int[2], at1 = new int[2];
		page[0].getLocationInWindow(at0);
		page[1].getLocationInWindow(at1);
		assertTrue(page[0].getWidth() > 0 && page[0].getWidth() == page[1].getWidth() && page[0].getHeight() == page[1].getHeight());
		assertEquals(at0[0] + page[0].getWidth(), at1[0]);
		next(ui, "UIS_AutoGenConfigurePages");
		until(ui, "the overview's pages", () -> ui.getCurrentUIS() instanceof UIS_PhotobookOverview ? Optional.ofNullable(AppStart.findView(ui,
			PhotobookOverviewView.class).getRecyclerView().getAdapter()).filter(pages -> pages.getItemCount() > 1).orElse(null) : null);
		// the front cover's name in sight; a swipe up the list shows several pages with their names (page numbers)
		RecyclerView pages = AppStart.findView(ui, PhotobookOverviewView.class).getRecyclerView();
		until(ui, "the cover's name in sight", () -> named(pages) == 1 ? true : null);
		pages.scrollBy(0, 300);
		until(ui, "several named pages in sight", () -> named(pages) >= 3 ? true : null);
		// an inner page's picture holds its photo (pixels of a gallery photo's colour), not only the plain page
		assertTrue("an inner page without its photo", photoShown(pages));
		// the overview's settings bubble opens the book's configuration and its cover list
		View price = AppStart.findView(ui, PhotobookOverviewControllerView.class).findViewById(R.id.info_text);
		until(ui, "the price", () -> ((TextView) price).length() > 0 ? true : null);
		// the settings bubble's icon has its word beside it
		assertTrue(AppStart.findText((View) price.getParent(), ui.getContext().getString(R.string.price_details)).isShown());
		((View) price.getParent()).performClick();
		// the bubble names the book's paper, the setup's photo paper; its cover list's other cover, the softcover, the book takes
		assertEquals(ui.getContext().getString(R.string.as_paper_photopaper_glossy), ((TextView) until(ui, "the bubble's paper",
			() -> bubbleOption(ui.getContext().getString(R.string.as_timeline_paper)))).getText().toString());
		until(ui, "the bubble's cover", () -> bubbleOption(ui.getContext().getString(R.string.as_timeline_cover))).performClick();
		PhotobookConfigActivity change = ProductFlow.started(ui.getActivity(), PhotobookConfigActivity.class);
		pick(ui, change);
		ProductFlow.finished(ui.getActivity(), change);
		int changed = shadowOf(change).getResultIntent().getIntExtra("selected", 0);
		next(ui, "UIS_PhotobookOverview");
		until(ui, "the cart", () -> {
			// the project check's list of issues, if any, goes on to the order
			View order = ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing() ? null : nextButton(ShadowDialog.getLatestDialog().getWindow().getDecorView());
			if (order != null) order.performClick();
			return ui.getCurrentUIS() instanceof UIS_Shoppingcart ? true : null;
		});
		ViewProjectInCart line = until(ui, "the cart's line", () -> Optional.ofNullable(AppStart.findView(ui, ViewProjectInCart.class))
			.filter(l -> l.getModel().getTotalPriceMoney() != null).orElse(null));

		RunningApp.offMain(() -> {
			Context app = RuntimeEnvironment.getApplication();
			List<Order> orders = AbsApplicationCewe.getMCart(app).getCartmanager().getCart().getOrders();
			assertEquals(1, orders.size());
			CWProject book = AbsApplicationCewe.getWorkspace(app).load(orders.get(0).getContentId()).get();
			assertEquals((Integer) changed, ((CWProjectBook) book).getArticleIds().get(0));
			assertEquals(soft, changed);
			assertEquals(new HashSet<>(photos), Gallery.placed(book));
			// the cart prices the book as the overview does (its pages beyond the article's as page packs)
			ProjectDocumentBook document = (ProjectDocumentBook) book.getModel().get();
			assertEquals(UtilPhotobook.getPriceDetails(app, document).getTotalPrice().replaceAll("\\D", ""),
				Formatter.formatMoney(app, line.getModel().getTotalPriceMoney()).replaceAll("\\D", ""));
			// spread over all 30 pages: the last double page (its left page the book's last) holds a photo
			Group last = document.getGroups().stream().filter(g -> g.getId().name().startsWith("DoublePage"))
				.max(Comparator.comparingInt(g -> g.getId().getLogicalPageNumber())).get();
			assertTrue(last.getSortedAreas().stream().anyMatch(a -> a.getType() == AreaType.Image && a.getAbstraction(AreaImage.class).getImage() != null));
			return null;
		});
	}

	/** How many of the list's page names show whole within it. */
	private static long named(RecyclerView list) {
		android.graphics.Rect in = new android.graphics.Rect();
		list.getGlobalVisibleRect(in);
		return EditorTextBarTest.views(list, TextView.class, new java.util.ArrayList<>()).stream().filter(t -> {
			android.graphics.Rect at = new android.graphics.Rect();
			return t.getId() == R.id.info_text && t.isShown() && t.length() > 0 && t.getGlobalVisibleRect(at) && at.height() == t.getHeight() && in.contains(at);
		}).count();
	}

	/** Whether a shown inner page, as drawn, holds a pixel of a gallery photo's colour (Gallery.photos, 12 photos), under at most a faint shade. */
	private static boolean photoShown(RecyclerView list) {
		for (ViewPhotobookOverviewHalfpage half : EditorTextBarTest.views(list, ViewPhotobookOverviewHalfpage.class, new java.util.ArrayList<>())) {
			if (!half.isShown() || half.getGroupId() == GroupId.Cover) continue;
			android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(half.getWidth(), half.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
			half.draw(new android.graphics.Canvas(b));
			for (int x = 0; x < b.getWidth(); x += 2) for (int y = 0; y < b.getHeight(); y += 2) for (int i = 0; i < 12; i++) {
				int p = b.getPixel(x, y), c = android.graphics.Color.HSVToColor(new float[] {i * 30f, .6f, .9f});
				if (Math.abs(android.graphics.Color.red(p) - android.graphics.Color.red(c)) + Math.abs(android.graphics.Color.green(p) - android.graphics.Color.green(c))
					+ Math.abs(android.graphics.Color.blue(p) - android.graphics.Color.blue(c)) < 45) return true;
			}
		}
		return false;
	}

	/** The value of the shown settings bubble's option (a window of its own) of that name. */
	private static View bubbleOption(String name) {
		for (String root : WindowManagerGlobal.getInstance().getViewRootNames()) {
			View v = WindowManagerGlobal.getInstance().getRootView(root);
			View option = AppStart.findView(v, PhotobookPricePopupView.class) == null ? null : AppStart.findText(v, name);
			if (option != null) return ((View) option.getParent()).findViewById(R.id.option_value);
		}
		return null;
	}

	/** A row of the list that is not the one checked; while the shown rows hold none, the list scrolls on a screen. */
	private static View otherRow(RecyclerView rows) {
		for (int i = 0; i < rows.getChildCount(); i++) {
			CompoundButton check = rows.getChildAt(i).findViewById(R.id.cover_and_paper_selection_checkbox);
			if (rows.getChildAt(i).hasOnClickListeners() && check != null && !check.isChecked()) return rows.getChildAt(i);
		}
		return null;
	}

	/** The shown choice of the book configuration's option. */
	private static String choice(View config, int option) {
		return ((TextView) config.findViewById(option).findViewById(R.id.config_option_choice)).getText().toString();
	}

	/** Taps the option of the book's configuration and applies another row of its list. */
	static void choose(UIController ui, int option) throws Exception {
		ui.getActivity().findViewById(option).performClick();
		pick(ui, ui.getActivity());
	}

	/** Applies another row of the list that the activity started. */
	static void pick(UIController ui, android.app.Activity from) throws Exception {
		SelectionFromListActivity selection = ProductFlow.started(from, SelectionFromListActivity.class);
		View row = until(ui, "another row", () -> otherRow(selection.findViewById(R.id.photobook_config_recycler)));
		// the row's name above its page range and price, its check beside them below its picture
		assertTrue(row.findViewById(R.id.cover_and_paper_selection_text).getBottom() <= row.findViewById(R.id.cover_and_paper_selection_price).getTop()
			&& row.findViewById(R.id.cover_and_paper_selection_checkbox).getTop() >= row.findViewById(R.id.cover_and_paper_selection_image_box).getBottom());
		row.performClick();
		// a row that changes more than its own choice (the paper's cover) tells so first; the user agrees
		if (!((CompoundButton) row.findViewById(R.id.cover_and_paper_selection_checkbox)).isChecked()) {
			until(ui, "the change's notice", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() ? true : null);
			AppStart.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ui.getContext().getString(R.string.button_okay));
		}
		nextButton(selection.getWindow().getDecorView()).performClick();
		ProductFlow.finished(from, selection);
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

	/** The bottom bar's price once shown: whole (no line cut off) and apart from the next button. */
	public static void priceWholeBesideTheButton(UIController ui, View bar) throws Exception {
		TextView price = bar.findViewById(R.id.info_text);
		until(ui, "the price", () -> price.length() > 0 && !price.isLayoutRequested() ? true : null);
		android.graphics.Rect at = new android.graphics.Rect(), button = new android.graphics.Rect();
		price.getGlobalVisibleRect(at);
		nextButton(bar).getGlobalVisibleRect(button);
		assertTrue(price.getText() + " cut", price.getLayout().getHeight() <= price.getHeight() && at.width() == price.getWidth() && at.height() == price.getHeight());
		assertTrue(price.getText() + " under the button", !android.graphics.Rect.intersects(at, button));
	}

	private static int screenY(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		return at[1];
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
