/*
 * Tracks one user's progress toward buying postcards as a single CurrentStep value. Each event
 * method returns true only when it moves the step forward, and it refuses once the step has passed
 * its own stage, so repeated or late events are ignored. The step is saved as its enum name by
 * persist and read back by restore, and campaignFinished reports whether a postcard purchase was
 * seen. login and both order-process methods always return false here, so intoCart leaves the step
 * at login. completed only checks that the step is not past completed, so it can still move the
 * step straight to campaignFinished.
 */
package de.brilaro.cewe.applib.core.analytics.campaigns.impls;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.analytics.campaigns.Campaign;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.resources.ArticleCategory;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * 2019 Campaign, just for the postcards.
 */
public class CampaignPostcard2019 implements Campaign {
    public static final String CAMPAIGN_ID = "";
    private CurrentStep mCurrentStep = CurrentStep.welcome;

    private Context mContext;

    public CampaignPostcard2019(Context ctx) {
        mContext = ctx;
    }

    @Override
    public void restore(String persistedCode) {
        // A null code keeps the current step. A string that is not a CurrentStep name makes
        // valueOf throw; the exception is caught and printed, and the step is again left
        // unchanged.
        if (persistedCode != null) {
            try {
                mCurrentStep = CurrentStep.valueOf(persistedCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String persist() {
        return mCurrentStep.name();
    }

    @Override
    public boolean campaignFinished() {
        return mCurrentStep == CurrentStep.campaignFinished;
    }

    @Override
    public boolean welcome() {
        // Ordinal comparison relies on the declaration order of CurrentStep. welcome is 0, so this
        // passes only while the step is still welcome and moves it to showProducts (1); a second
        // call then returns false.
        if (mCurrentStep.ordinal() > CurrentStep.welcome.ordinal()) {
            return false;
        }

        mCurrentStep = CurrentStep.showProducts;
        return true;
    }

    @Override
    public boolean showProducts(@Nonnull PageType pageType) {
        if (mCurrentStep.ordinal() > CurrentStep.showProducts.ordinal()) {
            return false;
        }

        // Any page other than POSTCARD returns false without changing the step, so browsing other
        // pages does not use up this stage.
        if (pageType == PageType.POSTCARD) {
            mCurrentStep = CurrentStep.openEditor;
            return true;

        } else {
            return false;
        }
    }

    @Override
    public boolean openEditor(@Nonnull List<ArticleCategory> articleCats) {
        if (mCurrentStep.ordinal() > CurrentStep.openEditor.ordinal()) {
            return false;
        }

        // The step advances only if the opened categories include Postcards; an empty list returns
        // false.
        if (articleCats.contains(ArticleCategory.Postcards)) {
            mCurrentStep = CurrentStep.intoCart;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean intoCart(@Nonnull List<ArticleCategory> articleCats) {
        if (mCurrentStep.ordinal() > CurrentStep.intoCart.ordinal()) {
            return false;
        }

        if (articleCats.contains(ArticleCategory.Postcards)) {
            mCurrentStep = CurrentStep.login;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean login(boolean neuSeit) {
        return false;
    }

    @Override
    public boolean orderprocess_begin(@Nonnull List<ArticleCategory> articleCats) {
        return false;
    }

    @Override
    public boolean orderprocess_done(@Nonnull List<ArticleCategory> articleCats) {
        return false;
    }

    @Override
    public boolean completed(@Nonnull XTCIFulfillmentProcessor.PurchaseResult purchaseResult) {
        // This is the only stage check on the purchase, so a postcard purchase finishes the
        // campaign even though the step stops at login.
        if (mCurrentStep.ordinal() > CurrentStep.completed.ordinal()) {
            return false;
        }

        // Each purchase's product id is resolved to article categories through the application's
        // article provider, and the first one in Postcards ends the campaign. A non-numeric id or
        // a failing lookup is swallowed and the loop goes on; if nothing matches, the method
        // returns false.
        for (XTCIFulfillmentProcessor.XTCIPurchase o : purchaseResult.getPurchases()) {
            try {
                List<ArticleCategory> cats = AbsApplicationCewe.getInstance(mContext).getCeweResourcesInMain()
                        .getArticleProvider().getArticleCategories(Integer.parseInt(o.getProductId()));

                if (cats.contains(ArticleCategory.Postcards)) {
                    mCurrentStep = CurrentStep.campaignFinished;
                    return true;
                }
            } catch (Exception e) {

            }
        }
        return false;
    }

    @Nonnull
    @Override
    public String campaignId() {
        return CAMPAIGN_ID;
    }

    /**
     * Every step method compares ordinals, so reordering or inserting constants changes which
     * events are accepted. Persisted names must still match these constants after a rename.
     */
    private enum CurrentStep {
        welcome,
        showProducts,
        openEditor,
        intoCart,
        login,
        order_begin,
        order_done,
        completed,
        campaignFinished,
    }
}
