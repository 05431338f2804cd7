/*
 * Models the instant-print product on the start screen as two steps: a product page and a store
 * finder page, told apart by isInFilialFinder. nextChoice moves from the product page to the
 * finder and returns null once there. prevChoice goes from the finder back to the product page,
 * and from the product page to the state given at construction. createFullView picks the page for
 * the current step, and createTeaser supplies the card that starts the flow.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.instantprint;

import android.view.View;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info.ViewProductInfo;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateFullChoicePage;

import java.util.ArrayList;
import java.util.List;

public class SelectionStateInstantPrint implements ISelectionState {

    private ISelectionState mPreviousState;
    /**
     * False for the product page and true for the finder step; only nextChoice and prevChoice set
     * it, and only on a fresh clone, so the receiver keeps its own step.
     */
    private boolean isInFilialFinder = false;


    public SelectionStateInstantPrint(ISelectionState previousState) {
        mPreviousState = previousState;
    }

    @Override
    public Product getProduct() {
        return Product.INSTANTPRINT;
    }

    @Override
    public ISelectionState nextChoice() {
        if (isInFilialFinder)
            return null;
        // The clone shares the same previous state, so going back from the finder and then back
        // again still reaches the state given at construction.
        SelectionStateInstantPrint next = clone();
        next.isInFilialFinder = true;
        return next;
    }

    @Override
    public ISelectionState prevChoice() {
        if (!isInFilialFinder)
            return mPreviousState;
        SelectionStateInstantPrint prev = clone();
        prev.isInFilialFinder = false;
        return prev;
    }

    @Override
    public SelectionStateInstantPrint clone() {
        // Only the previous state is carried over; isInFilialFinder always starts false here.
        return new SelectionStateInstantPrint(mPreviousState);
    }


    @Override
    public List<ISelectionState> getChoices(ViewContext vc) {
        return new ArrayList<>();
    }

    @Override
    public String getActionBarTitle(ViewContext viewContext) {
        return getProduct().getTitle(viewContext);
    }

    @Override
    public String getPageTitle(ViewContext viewContext) {
        return getProduct().getTitle(viewContext);
    }

    @Override
    public View createTileView(ViewContext viewContext, ViewSelStateChoicePage.ListenerSwitchToNextState onClickListener) {
        return null;
    }

    @Override
    public View createTeaser(ViewContext viewContext, IParentScrollController parent) {
        return new ViewTeaser_InstantPrint(viewContext, this);
    }

    @Override
    public View createFullView(ViewContext viewContext, int interestingTileId) {
        // The product page gets the choice page with interestingTileId; the finder step gets the
        // store finder view, which does not use that id.
        if (!isInFilialFinder)
            return new ViewSelStateFullChoicePage(viewContext, this, interestingTileId);
        return new ViewFull_FindFilial(viewContext, this);
    }

    public ViewProductInfo createProductInfoView(ViewContext viewContext) throws InterruptedException {
        return null;
    }

    @Override
    public View createFooter(ViewContext viewContext) {
        return null;
    }

    @Override
    public DisclaimerConfig getDisclaimerConfig(ViewContext viewContext) {
        return null;
    }
}
