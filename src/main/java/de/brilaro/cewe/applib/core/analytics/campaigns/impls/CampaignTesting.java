/*
 * Runs the same postcard campaign as a state machine over CurrentStep, but here every stage can
 * advance. Each event method moves the step to the next constant when the step has not passed its
 * stage and, where categories are given, when hasPostcards finds a postcard category. The step is
 * saved and restored by its enum name. completed matches article orders against
 * ArticleCategory.Postcards without any step check, so a postcard order ends the campaign from any
 * step.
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

import org.slf4j.LoggerFactory;

public class CampaignTesting implements Campaign {
    public static final String CAMPAIGN_ID = "postcardtest";
    private CurrentStep mCurrentStep = CurrentStep.welcome;
    private Context mContext;

    public CampaignTesting(Context context) {
        mContext = context;

    }

    @Override
    public void restore(String persistedCode) {
        // A null code keeps the current step; an unknown name makes valueOf throw, which is caught
        // and printed, leaving the step as it was.
        if (persistedCode != null) {
            // Restore State:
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

    /**
     * Matches by the category's string id rather than by enum identity, and logs each id until the
     * first postcards one. An empty list returns false.
     */
    private boolean hasPostcards(List<ArticleCategory> articleCats) {
        for (ArticleCategory art : articleCats) {
            LoggerFactory.getLogger(CampaignTesting.class).info(art.getStringId());
            if (art.getStringId().equals("postcards")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean welcome() {
        if (mCurrentStep.ordinal() > CurrentStep.welcome.ordinal()) {
            return false;
        } else {
            mCurrentStep = CurrentStep.showProducts;
            return true;
        }
    }

    @Override
    public boolean showProducts(@Nonnull PageType pageType) {
        // From welcome or showProducts, a POSTCARD page moves the step to openEditor; a later step
        // or any other page returns false with no change.
        if (
                mCurrentStep.ordinal() <= CurrentStep.showProducts.ordinal() &&
                        pageType == PageType.POSTCARD) {
            mCurrentStep = CurrentStep.openEditor;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean openEditor(@Nonnull List<ArticleCategory> articleCats) {
        LoggerFactory.getLogger(CampaignTesting.class).info("Got Editor-Opened-Event.");
        if (mCurrentStep.ordinal() <= CurrentStep.openEditor.ordinal() && hasPostcards(articleCats)) {
            mCurrentStep = CurrentStep.intoCart;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean intoCart(@Nonnull List<ArticleCategory> articleCats) {
        if (mCurrentStep.ordinal() <= CurrentStep.intoCart.ordinal() && hasPostcards(articleCats)) {
            mCurrentStep = CurrentStep.login;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean login(boolean neuSeit) {
        // No categories are checked: any login call at or before the login stage advances to
        // order_begin, whatever neuSeit is.
        if (mCurrentStep.ordinal() <= CurrentStep.login.ordinal()) {
            mCurrentStep = CurrentStep.order_begin;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean orderprocess_begin(@Nonnull List<ArticleCategory> articleCats) {
        // Like the other category stages, this needs both a step not yet past order_begin and a
        // postcard category to move on to order_done.
        if (mCurrentStep.ordinal() <= CurrentStep.order_begin.ordinal() && hasPostcards(articleCats)) {
            mCurrentStep = CurrentStep.order_done;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean orderprocess_done(@Nonnull List<ArticleCategory> articleCats) {
        if (mCurrentStep.ordinal() <= CurrentStep.order_done.ordinal() && hasPostcards(articleCats)) {
            mCurrentStep = CurrentStep.completed;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean completed(@Nonnull XTCIFulfillmentProcessor.PurchaseResult purchaseResult) {
        // Iterates article orders rather than purchases, resolving each order id to categories.
        // With no stage check before it, this can set campaignFinished from any step and return
        // true again after the campaign already finished. Parse or lookup failures are logged and
        // the next order is tried.
        for (XTCIFulfillmentProcessor.XTCIArticleOrder o : purchaseResult.getArticleOrders()) {
            try {
                List<ArticleCategory> cats = AbsApplicationCewe.getInstance(mContext).getCeweResourcesInMain()
                        .getArticleProvider().getArticleCategories(Integer.parseInt(o.getId()));

                if (cats.contains(ArticleCategory.Postcards)) {
                    mCurrentStep = CurrentStep.campaignFinished;
                    return true;
                }
            } catch (Exception e) {
                LoggerFactory.getLogger(CampaignTesting.class).info("" + e.toString());
            }
        }
        return false;
    }

    @Nonnull
    @Override
    public String campaignId() {
        // Returns the same literal as CAMPAIGN_ID, so the two have to be kept equal by hand.
        return "postcardtest";
    }

    /**
     * The ordinal order defines the flow that every <= check in the event methods relies on.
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
