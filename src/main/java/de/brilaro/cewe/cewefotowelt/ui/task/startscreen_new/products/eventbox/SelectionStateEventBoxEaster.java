/*
 * Describes the Easter event-box product as a leaf selection state on the start screen. It has no
 * next, previous or child choices, and no tile, teaser, footer or disclaimer, so its only content
 * is the full view. createFullView puts an Easter picture view inside a StartingPageViewWrapper,
 * which sets up the action bar from this state and returns to the main start view on back. The
 * action bar shows the shared event-box group string, and the page title comes from the product
 * enum.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.eventbox;

import android.view.View;

import de.brilaro.applib.eventbox.ui.ViewEventBoxPIPEaster;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;

import java.util.ArrayList;
import java.util.List;

public class SelectionStateEventBoxEaster implements ISelectionState{
    @Override
    public Product getProduct() {
        return Product.EVENTBOX_EASTER;
    }

    @Override
    public ISelectionState nextChoice() {
        // Null in both directions leaves the start screen no neighbouring state to move to.
        return null;
    }

    @Override
    public ISelectionState prevChoice() {
        return null;
    }

    @Override
    public ISelectionState clone() {
        // The class holds no fields, so a fresh instance is an equivalent copy.
        return new SelectionStateEventBoxEaster();
    }

    @Override
    public List<ISelectionState> getChoices(ViewContext viewContext) {
        // A new empty list on each call, so a caller that changes it affects nothing else.
        return new ArrayList<>();
    }

    @Override
    public String getActionBarTitle(ViewContext viewContext) {
        return viewContext.getContext().getResources().getString(R.string.productgroup_eventbox);
    }

    @Override
    public String getPageTitle(ViewContext viewContext) {
        return getProduct().getTitle(viewContext);
    }

    @Override
    public View createFullView(ViewContext viewContext, int heightInDp) {
        // The wrapper's constructor configures the action bar with this state before the picture
        // view is added; heightInDp plays no part here.
        StartingPageViewWrapper wrapper = new StartingPageViewWrapper(viewContext, this);
        wrapper.addView(new ViewEventBoxPIPEaster(viewContext.getContext()));
        return wrapper;
    }

    @Override
    public View createFooter(ViewContext viewContext) {
        return null;
    }

    @Override
    public View createTileView(ViewContext viewContext, ViewSelStateChoicePage.ListenerSwitchToNextState listenerSwitchToNextState) {
        return null;
    }

    @Override
    public View createTeaser(ViewContext viewContext, IParentScrollController iParentScrollController) {
        return null;
    }

    @Override
    public DisclaimerConfig getDisclaimerConfig(ViewContext viewContext) {
        return null;
    }
}
