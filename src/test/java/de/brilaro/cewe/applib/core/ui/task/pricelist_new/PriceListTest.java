package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ui.UIController;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PriceListTest extends AppStart {

	/**
	 * The price list's wall art shows the poster's price of XTCI (article 4001, 12.99); its photo book table lists the book types of
	 * the formats on offer, each with its price.
	 */
	@Test
	public void wallArtAndPhotoBooksShowThePricesOfXtci() throws Exception {
		RunningApp.setUp(AppStart.sXtci, AppStart.sPortal);
		UIController ui = AppStart.launch();
		assertNotNull(AppStart.runUntilScreenAfterWait(ui));
		View wallArt = category(ui, PriceListCategories.WALLART);
		assertTrue("wall art " + texts(wallArt), AppStart.runUntil(() -> texts(wallArt).replace(',', '.').contains("12.99")));
		View books = category(ui, PriceListCategories.PHOTOBOOK);
		assertTrue("photo books " + texts(books), AppStart.runUntil(() -> texts(books).replace(',', '.').matches("(?s).*14.95.*24.95.*29.95.*")));
	}

	/** The price list as the side menu's entry opens it, its row of the category tapped; gives its window. */
	private static View category(UIController ui, PriceListCategories category) throws Exception {
		// as the side menu's price list entry
		PricelistActivity.launch(ui.getActivity(), ui.getPriceListCategoriesForStandardSideMenu(), null);
		PricelistActivity prices = Robolectric.buildActivity(PricelistActivity.class, shadowOf(ui.getActivity()).getNextStartedActivity()).setup().get();
		View root = prices.getWindow().getDecorView();
		String name = new StringProviderPriceList(prices).getStringForProductCEWE(category);
		assertTrue("categories", AppStart.runUntil(() -> texts(root).contains(name)));

		// its row in the category list
		View row = title(root, name);
		while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		list.performItemClick(row, list.getPositionForView(row), 0);
		// its tool bar leads back
		assertNotNull(((androidx.appcompat.widget.Toolbar) prices.findViewById(de.brilaro.cewe.applib.core.R.id.toolbar)).getNavigationIcon());
		return root;
	}

	private static View title(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = title(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	private static String texts(View v) {
		StringBuilder s = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return s.toString();
	}
}
