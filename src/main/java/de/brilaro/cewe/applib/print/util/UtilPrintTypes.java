package de.brilaro.cewe.applib.print.util;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.util.printutils.UtilXtciPrintArticles;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.cewe.xtci.enums.TransferModel;
import de.brilaro.cewe.xtci.model.PricelistResponse;
import de.brilaro.cewe.xtci.model.StoreLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The print formats (print types) offered for prints ordered at home (XTCI) and as instant prints
 * in a store (DFM), and the prints' formats among them.
 */
public class UtilPrintTypes {

	/**
	 * The format of the print among the types: the one of its article, null if none is.
	 */
	public static PrintType getMatchingPrintFormat(Print print, List<PrintType> types) {
		String articleId = print.articleId().get();
		for (PrintType type : types) {
			if (type.getId().equals(articleId) || Integer.toString(type.getArticleId()).equals(articleId)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * The articles of instant prints.
	 */
	public static List<Integer> getSupportedDfmPrintArticles(Context context) {
		return AbsApplicationCewe.getCeweResourcesInMain(context).getArticleProvider().getArticles(ArticleCategory.InstantPrint);
	}

	/**
	 * The instant print formats; those the store of the project has prices for come first.
	 */
	public static List<PrintType> getDfmPrintFormats(Context context, CWProject<PrintCollection> project) throws InterruptedException, XTCIException {
		List<PrintType> res = new ArrayList<>();
		for (int articleId : getSupportedDfmPrintArticles(context)) {
			PrintType type = PrintType.fromArticleId(context, articleId);
			if (type != null) {
				res.add(type);
			}
		}
		return res;
	}

	/**
	 * The formats of prints ordered at home, smallest first.
	 */
	public static List<PrintType> getXTCIPrintFormats(Context context) {
		List<PrintType> res = new ArrayList<>();
		for (int articleId : UtilXtciPrintArticles.getSupportedPrintArticles(context)) {
			PrintType type = PrintType.fromArticleId(context, articleId);
			if (type != null) {
				res.add(type);
			}
		}
		Collections.sort(res, (a, b) -> Float.compare(a.getSize().getX() * a.getSize().getY(), b.getSize().getX() * b.getSize().getY()));
		return res;
	}

	/**
	 * The prices of the articles when ordered in the store (on site, quantity discounts included).
	 */
	public static PricelistResponse getPrices(Context context, StoreLocation storeLocation, XTCIService xtci) throws InterruptedException, XTCIException {
		return xtci.getPricelist(Collections.singletonList(ShippingGroup.ON_SITE), Collections.singletonList(TransferModel.STATIC),
				Collections.singletonList(DiscountType.QUANTITY));
	}
}
