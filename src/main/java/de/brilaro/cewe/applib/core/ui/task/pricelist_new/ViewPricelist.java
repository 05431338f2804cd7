/*
 * A concrete price-list view that supplies the app's project-specific category handling to
 * AbsViewPriceList. Each constructor passes its arguments straight to the base class. The
 * AttributeSet variants allow the view to be inflated from a layout, which is how
 * PricelistActivity finds it by id.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;

import java.util.List;

public class ViewPricelist extends AbsViewPriceList {


    /**
     * Like the constructor below, but it also passes a CWProject to the base class. Both can throw
     * SwitchingException from the base constructor.
     */
    public ViewPricelist(Context context, String libraryid, List<PriceListCategories> selectedCategories, ArticleCategory selectedArticle, CWProject cwProject, View... menuItems) throws SwitchingException {
        super(context, libraryid, selectedCategories, selectedArticle, cwProject, menuItems);
    }


    public ViewPricelist(Context context, String libraryid, List<PriceListCategories> selectedCategories, ArticleCategory selectedArticle, View... menuItems) throws SwitchingException {
        super(context, libraryid, selectedCategories, selectedArticle, menuItems);
    }


    public ViewPricelist(Context context) {
        super(context);
    }


    public ViewPricelist(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public ViewPricelist(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected IPriceListSpecifics getPriceListSpecifics() {
        return ProjectSpecifics.getPricelistSpecifics();
    }
}
