/*
 * Product info view for one phone-case category, shown as a dialog from the product list.
 * setCaseCategory stores the category and fills in the title, subtitle, info text and lowest price
 * on a background thread, then looks up the shipping time of the category's article. The category
 * is kept as a parcelable in the saved state bundle, and restoring refills the view from it.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.mobilecases;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import de.brilaro.android.core.utils.UtilBundle;
import de.brilaro.applib_mobilecase.model.state.CaseStateCategory;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.utils.ViewThreads;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info.ViewProductInfo;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;

public class ViewProductInfo_CaseCategory extends ViewProductInfo
{
    private static final String STATE_CATEGORY = "category";

    private CaseStateCategory mCategory;
    private ViewThreads mViewThreads = new ViewThreads(this);

    public ViewProductInfo_CaseCategory(Context context) {
        super(context);
    }

    public ViewProductInfo_CaseCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewProductInfo_CaseCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected Bundle onSaveInstanceState()
    {
        UtilBundle.BundleBuilder bundleBuilder = new UtilBundle.BundleBuilder(super.onSaveInstanceState());
        // Keeps the category next to the parent's saved state, so that onRestoreInstanceState can
        // fill the view again.
        bundleBuilder.putParcelable(STATE_CATEGORY, mCategory);
        return bundleBuilder.getBundle();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        super.onRestoreInstanceState(state);
        // Expects the state to be the Bundle built by onSaveInstanceState.
        CaseStateCategory cat = ((Bundle) state).getParcelable(STATE_CATEGORY);
        setCaseCategory(cat);
    }


    public void setCaseCategory(final CaseStateCategory category)
    {
        // A null category is stored, but nothing is loaded and the current texts stay.
        mCategory = category;

        if (category == null)
            return;

        mViewThreads.switchThreadIgnoreInterrupt(() -> {

            String title = getContext().getString(category.getTitle());
            String subtitle = getContext().getString(category.getSubtitle());
            String infotext = getContext().getString(category.getInfoText());
            String price = category.getLowestPrice(getContext());

            setTitle(title);
            setSubtitle(subtitle);
            setMainText(infotext);
            setPrice(price);

            // The delivery text and the disclaimer are set only when the article has a from-to
            // shipping time. If the article is not found, both stay unset and the stack trace is
            // printed.
            ArticleProvider ap = AbsApplicationCewe.getCeweResources(getContext()).getArticleProvider();
            try
            {
                String fromToShippingTime = UtilProductInfo.getFromToShippingTime(
                        ap.getArticleById(category.getArticleId()), ap);
                if (fromToShippingTime != null)
                {
                    setDeliveryText(
                            getContext().getString(R.string.st_tile_delivery_in_days, fromToShippingTime));
                    setDisclaimerConfig(new DisclaimerConfig(
                            PriceDisclaimer.DisclaimerType.NORMAL, ArticleCategory.MobileCase,
                            PriceListCategories.allCategories()));
                }
            }
            catch (EntityNotFoundException e)
            {
                e.printStackTrace();
            }

        });

    }
}
