package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.content.Context;
import android.widget.Button;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.resources.ArticleCategory;

import java.util.List;

/**
 * The start screen as its bottom bars see it: its controller and context, its text sizes and
 * margins, the price list and the way back up.
 */
public interface ICeweScreen {
	UIController<?> getUIController();

	Context getContext();

	/**
	 * The unit of getTextSizeBig, a TypedValue.COMPLEX_UNIT_* constant.
	 */
	int getTextSizeType();

	float getTextSizeBig();

	int getMarginBig();

	int getMarginMed();

	int getMarginSmall();

	void initStyleButton(Button button);

	/**
	 * Opens the price list with the given categories, on the default one; null for all.
	 */
	void openPriceList(List<PriceListCategories> categories, ArticleCategory defaultCategory);

	void goUp();
}
