/*
 * Tracks one user's progress through a postcard purchase funnel as a single step value that only
 * moves forward. Each event trigger checks that the current step has not passed that trigger's
 * stage and that the event concerns postcards, either by page type or by article categories. If
 * both hold, it advances one stage and returns true; otherwise it leaves the state alone and
 * returns false. persist and restore save and reload the step by its enum name. campaignFinished
 * becomes true only once completed sees a purchased article in the Postcards category.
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

public class PostcardCampaign201907 implements Campaign {

	public static final String CAMPAIGN_ID = "postcard201907";

	// PRODUCT:
	private PageType						mProduct	= PageType.POSTCARD;
	// current state:
	private CurrentStep						mCurrentStep;
	// context used to look up the article provider:
	private Context							mContext;

	// funnel steps, in the order they are reached
	private enum CurrentStep {
		/**
		 * The triggers compare ordinals, so this declaration order is the funnel order. Reordering
		 * or inserting constants changes which events are accepted from a restored step.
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
	 * Every new instance starts at welcome. The context is kept only for the article category
	 * lookup in completed.
	 */
	public PostcardCampaign201907(Context context) {
		mCurrentStep = CurrentStep.welcome;
		mContext = context;
	}

	@Override
	public void restore(String s) {
		if (s != null) {
			try {
				// valueOf needs the exact name that persist wrote. An unknown name throws, is
				// logged, and leaves the step as it was; a null argument also leaves it unchanged.
				mCurrentStep = CurrentStep.valueOf(s);
			} catch (Exception e) {
				LoggerFactory.getLogger(PostcardCampaign201907.class).info("", e);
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

	/**
	 * Linear scan for the Postcards category. An empty list returns false, so a trigger given no
	 * categories never advances.
	 */
	private boolean hasPostcards(@Nonnull List<ArticleCategory> categories){
		for (ArticleCategory articleCategory : categories) {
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
	        // Because of "<=", this fires only while at welcome. The step is moved first, so the
	        // postcard page is opened at most once per funnel.
	        this.mCurrentStep = CurrentStep.showProducts;
			UIS_MainStart.getInstance().goToPage(PageType.POSTCARD, true);
	    }
	    // Returns false even when it advanced and navigated.
	    return false;
	}

	@Override
	public boolean showProducts(@Nonnull PageType pageType){
	    // Trigger for ShowProducts:
	    if(this.mCurrentStep.ordinal() <= CurrentStep.showProducts.ordinal() && pageType == mProduct){
	        // The check is "not past this stage", not "exactly at it", so a later trigger can skip
	        // steps. For example, an intoCart call carrying postcards while still at welcome jumps
	        // straight to login.
	        this.mCurrentStep = CurrentStep.openEditor;
	        return true;
	    }else{
	        return false;
		}
	}

	@Override
	public boolean openEditor(@Nonnull List<ArticleCategory> categories){

	    // Trigger for openEditor:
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
	        // This also accepts login as the current step, since login's ordinal is below
	        // order_begin and the login trigger never moves the state.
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
				// The current step is not checked here. Each ordered article id is parsed as an
				// int and its categories are looked up; the first article in Postcards finishes
				// the campaign. A non-numeric id or a failing lookup is logged and the loop moves
				// on. With no postcard article, the result is false and the state is unchanged.
				if (AbsApplicationCewe.getInstance(mContext).getCeweResourcesInMain().getArticleProvider().getArticleCategories(
						Integer.parseInt(articleOrder.getId())).contains(ArticleCategory.Postcards)){
					this.mCurrentStep = CurrentStep.campaignFinished;
					return true;
				}
			}catch(Exception e){
                LoggerFactory.getLogger(PostcardCampaign201907.class).info("", e);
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
        // Returns true without touching the step.
        return true;
	}

}
