/*
 * Runs the same postcard funnel as a test campaign: one step value, advanced by event triggers
 * that check the step has not passed their stage and that the event concerns postcards. Unlike the
 * dated variant, it logs each inspected category id and every editor-opened event. It also prints
 * restore failures as stack traces, logs only the exception text in completed, and its login
 * trigger returns false. persist and restore keep the step by enum name, and campaignFinished
 * turns true once a purchase containing a Postcards article is seen.
 */
package de.brilaro.cewe.cewefotowelt.Analytics.Campaigns;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.analytics.campaigns.Campaign;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.resources.ArticleCategory;

import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.LoggerFactory;

/**
 * A sample campaign to test the postcard marketing funnel.
 */
public class PostcardCampaignTest implements Campaign {

    public static final String CAMPAIGN_ID = "postcardtest";

    /**
     * Page type that showProducts compares against; only POSTCARD events advance that step.
     */
    private PageType mProduct = PageType.POSTCARD;
    private CurrentStep mCurrentStep;
    private Context mContext;

    // funnel steps, in the order they are reached
    private enum CurrentStep {
        /**
         * Triggers compare ordinals, so this order defines the funnel; moving a constant changes
         * which events a restored step accepts.
         */
        welcome,
        showProducts,
        openEditor,
        intoCart,
        login,
        order_begin,
        order_done,
        completed,
        campaignFinished
    }

    /**
     * A new instance starts at welcome. The context is needed later to reach the article provider
     * in completed.
     */
    public PostcardCampaignTest(Context context) {
        mCurrentStep = CurrentStep.welcome;
        mContext = context;
    }

    @Override
    public void restore(String s) {
        if (s != null) {
            try {
                // An unknown or misspelled name makes valueOf throw; the stack trace is printed
                // and the step stays where it was. A null argument is ignored.
                mCurrentStep = CurrentStep.valueOf(s);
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
        return this.mCurrentStep == CurrentStep.campaignFinished;
    }

    private boolean hasPostcards(@Nonnull List<ArticleCategory> categories){
        for (ArticleCategory articleCategory : categories) {
            // Every category up to and including the first Postcards match is logged. An empty
            // list logs nothing and returns false.
            LoggerFactory.getLogger(PostcardCampaignTest.class).info(articleCategory.getStringId());
            if (articleCategory == ArticleCategory.Postcards){
                return true;
            }
        }
        return false;
    }
    //region Event-Trigger
    @Override
    public boolean welcome(){
        // moves on to the product step and opens the postcard page
        if (this.mCurrentStep.ordinal() <= CurrentStep.welcome.ordinal()){
            // Fires only while still at welcome. Moving the step before navigating keeps the
            // postcard page from being opened again on a repeat call.
            this.mCurrentStep = CurrentStep.showProducts;
            UIS_MainStart.getInstance().goToPage(PageType.POSTCARD, true);
        }
        // The result is false whether or not the step advanced.
        return false;
    }

    @Override
    public boolean showProducts(@Nonnull PageType pageType){
        // Trigger for ShowProducts:
        if(this.mCurrentStep.ordinal() <= CurrentStep.showProducts.ordinal() && pageType == mProduct){
            this.mCurrentStep = CurrentStep.openEditor;
            return true;
        }else{
            return false;
        }
    }

    @Override
    public boolean openEditor(@Nonnull List<ArticleCategory> categories){

        // Trigger for openEditor:
        LoggerFactory.getLogger(PostcardCampaignTest.class).info("Got Editor-Opened-Event.");
        if(this.mCurrentStep.ordinal() <= CurrentStep.openEditor.ordinal() && hasPostcards(categories)){
            this.mCurrentStep = CurrentStep.intoCart;
            return true;
        }else{
            return false;
        }
    }

    @Override
    public boolean intoCart(@Nonnull List<ArticleCategory> categories){

        // Trigger for intoCart:
        if(this.mCurrentStep.ordinal() <= CurrentStep.intoCart.ordinal() && hasPostcards(categories)){
            this.mCurrentStep = CurrentStep.login;
            return true;
        }else{
            return false;
        }
    }

    @Override
    public boolean orderprocess_begin(@Nonnull List<ArticleCategory> categories){

        // Trigger for order_begin:
        if(this.mCurrentStep.ordinal() <= CurrentStep.order_begin.ordinal() && hasPostcards(categories)){
            this.mCurrentStep = CurrentStep.order_done;
            return true;
        }else{
            return false;
        }
    }

    @Override
    public boolean orderprocess_done(@Nonnull List<ArticleCategory> categories){

        // Trigger for order:
        if(this.mCurrentStep.ordinal() <= CurrentStep.order_done.ordinal() && hasPostcards(categories)){
            this.mCurrentStep = CurrentStep.completed;
            return true;
        }else{
            return false;
        }
    }

    @Override
    public boolean completed(@Nonnull XTCIFulfillmentProcessor.PurchaseResult purchaseResult){

        // Trigger for campaign_finished:
        for (XTCIFulfillmentProcessor.XTCIArticleOrder articleOrder : purchaseResult.getArticleOrders()) {
            try {
                // No step check is made here. Each article id is parsed to an int, and the
                // provider's categories for it are checked for Postcards; the first match ends the
                // campaign and returns true. A parse or lookup failure logs only e.toString() and
                // continues with the next article. If no article is a postcard, the result is
                // false.
                if (AbsApplicationCewe.getInstance(mContext).getCeweResourcesInMain().getArticleProvider().getArticleCategories(
                        Integer.parseInt(articleOrder.getId())).contains(ArticleCategory.Postcards)){
                    this.mCurrentStep = CurrentStep.campaignFinished;
                    return true;
                }
            }catch(Exception e){
                LoggerFactory.getLogger(PostcardCampaignTest.class).info(e.toString());
            }
        }
        return false;
    }

    @Nonnull
    @Override
    public String campaignId() {
        return CAMPAIGN_ID;
    }

    @Override
    public boolean login(boolean isLoggedIn){
        // Always false, and the step is not changed.
        return false;
    }
}
