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

	/** The price list's wall art shows the poster's price of XTCI (article 4001, 12.99). */
	@Test
	public void wallArtShowsThePriceOfXtci() throws Exception {
		RunningApp.setUp(AppStart.sXtci, AppStart.sPortal);
		UIController ui = AppStart.launch();
		assertNotNull(AppStart.runUntilScreenAfterWait(ui));
		// as the side menu's price list entry
		PricelistActivity.launch(ui.getActivity(), ui.getPriceListCategoriesForStandardSideMenu(), null);
		PricelistActivity prices = Robolectric.buildActivity(PricelistActivity.class, shadowOf(ui.getActivity()).getNextStartedActivity()).setup().get();
		View root = prices.getWindow().getDecorView();
		String wallArt = new StringProviderPriceList(prices).getStringForProductCEWE(PriceListCategories.WALLART);
		assertTrue("categories", AppStart.runUntil(() -> texts(root).contains(wallArt)));

		// its row in the category list
		View row = title(root, wallArt);
		while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		list.performItemClick(row, list.getPositionForView(row), 0);
		assertTrue("wall art " + texts(root), AppStart.runUntil(() -> texts(root).replace(',', '.').contains("12.99")));
		// its tool bar leads back
		assertNotNull(((androidx.appcompat.widget.Toolbar) prices.findViewById(de.brilaro.cewe.applib.core.R.id.toolbar)).getNavigationIcon());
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
