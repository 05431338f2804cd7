/*
 * Resource helpers for the app. They look up string and drawable ids by name, get the resources
 * factory from the UI controller's CWMResources module, list articles by category, and pick one
 * construction-manual print from a list of article ids with a comparator. Instance methods forward
 * to the static versions using the controller passed to the constructor. Failures in print lookup
 * go to criticalShutdown, which logs and makes the error surface on the controller.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

import com.brilaro.wdg.Scalar;

import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.print.ConstructionManualPrint;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.Comparator;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.Collections;

public class UtilResources {
	
	private UIController mUIController;
	private CWResourcesFactory mCWResourcesFactory;
	
	/**
	 * Logs the throwable and posts a runnable that throws it wrapped in a RuntimeException, so the
	 * error is raised where the controller runs posted work instead of in the caller.
	 */
	protected static void criticalShutdown(UIController uiController, Throwable throwable) {
		LoggerFactory.getLogger(UtilResources.class).error("critical", throwable);
		
		uiController.post(() -> {
            RuntimeException r = new RuntimeException(throwable);
            throw r;
        });
	}

    public static String getStringResourceByName(Context con, String aString) {
        String packageName = con.getPackageName();
        // getIdentifier returns 0 when no string resource has that name, and getString(0) then
        // throws Resources.NotFoundException.
        int resId = con.getResources().getIdentifier(aString, "string", packageName);
        return con.getString(resId);
    }

    public static int getDrawableResourceByName(Context con, String name) {
        String packageName = con.getPackageName();
        // Returns 0 when no drawable has that name.
        return con.getResources().getIdentifier(name, "drawable", packageName);
    }

	public static CWResourcesFactory getResources(UIController uiController) {
		return uiController.getCEWE().getModule(CWMResources.class).getFactory();
	}
	
	public static List<Integer> getArticlesByCategory(UIController uiController, ArticleCategory category) {
		return getResources(uiController).getArticleProvider().getArticles(category);
	}
	
	public List<Integer> getArticlesByCategory(ArticleCategory category) {
		return getArticlesByCategory(mUIController, category);
	}
	
	/**
	 * Returns the minimum of the articles' prints under the given rule. A null or empty id list is
	 * caught as IllegalArgumentException, reported through criticalShutdown, and null is returned.
	 */
	public static ConstructionManualPrint smallestPrint(UIController uiController, List<Integer> articleIds, Comparator<ConstructionManualPrint> rule) {
		
		try {
			if (articleIds == null || articleIds.isEmpty()) {
                throw new IllegalArgumentException();
            }
			final CWResources res = getResources(uiController);
			
			return java.util.Collections.min(Collections.map(articleIds, (Integer p) -> {
				try {
					// An article without a print triggers criticalShutdown and contributes null to
					// the list, so the comparator must accept null entries.
					return res.getConstructionManualsProvider().getConstructionManualPrint(p);
				} catch (EntityNotFoundException e) {
					criticalShutdown(uiController,e);
				}
				return null;
			}), rule);
			
		} catch (Throwable throwable) {
			criticalShutdown(uiController, throwable);
			return null;
		}
		
	}

	public ConstructionManualPrint smallestPrint(List<Integer> articleIds, Comparator<ConstructionManualPrint> rule) {
		return smallestPrint(mUIController, articleIds, rule);
	}
	
	public ConstructionManualPrint smallestPrintByHeight(List<Integer> articleIds) {
		// Null prints sort after real ones. Heights are compared as whole tenths of a millimetre;
		// for example, 2100 against 2970 gives -870, so the 2100 print is chosen as the minimum.
		return smallestPrint(articleIds, (ConstructionManualPrint m1, ConstructionManualPrint m2) -> {
			if (m1 == null) {
				if (m2 == null) {
					return 0;
				}
				
				return +1;
			}
			
			if (m2 == null) {
				return -1;
			}
			
			return m1.getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter).intValue()
					- m2.getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter).intValue();
		});
	}
	
	/**
	 * The subtraction is reversed, so the "smallest" under this order is the tallest print, while
	 * nulls still sort last.
	 */
	public ConstructionManualPrint largestPrintByHeight(List<Integer> articleIds) {
		return smallestPrint(articleIds, (ConstructionManualPrint m1, ConstructionManualPrint m2) -> {
			if (m1 == null) {
				if (m2 == null) {
					return 0;
				}
				
				return +1;
			}
			
			if (m2 == null) {
				return -1;
			}
			
			return m2.getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter).intValue()
					- m1.getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter).intValue();
		});
	}
	
	public UtilResources(UIController uiController) {
		mUIController = uiController;
		// The resources factory is fetched once, at construction time.
		mCWResourcesFactory = getResources(mUIController);
	}
	
	public static String getHTMLColor(Resources res, int colorResource) {
		int color = res.getColor(colorResource);
		// Alpha is dropped and each channel is written as two lowercase hex digits; for example,
		// red 255, green 128 and blue 0 give "#ff8000".
		return String.format("#%02x%02x%02x", Color.red(color), Color.green(color), Color.blue(color));
		
	}
	
	public static float getFloat(Context context, int id) {
		TypedValue outValue = new TypedValue();
		// With resolveRefs set to true, a value that references another resource is followed to
		// its final value before it is read as a float.
		context.getResources().getValue(id, outValue, true);
		return outValue.getFloat();
	}
}
