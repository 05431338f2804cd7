/*
 * Describes the Valentine event-box product as a leaf selection state on the start screen, with no
 * next, previous or child choices and no tile, teaser, footer or disclaimer. Its only content is
 * the full view: createFullView places a Valentine picture view in a StartingPageViewWrapper. That
 * wrapper takes its action bar setup from this state and goes back to the main start view when
 * back is pressed. The action bar uses the shared event-box group string, and the page title is
 * read from the product enum.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.eventbox;

import android.view.View;

import de.brilaro.applib.eventbox.ui.ViewEventBoxPIPValentine;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;

import java.util.ArrayList;
import java.util.List;

public class SelectionStateEventBoxValentine implements ISelectionState{
    @Override
    public Product getProduct() {
        return Product.EVENTBOX_VALENTINE;
    }


    @Override
    public ISelectionState nextChoice() {
        // Returning null both ways marks this state as having no neighbour to step to.
        return null;
    }

    @Override
    public ISelectionState prevChoice() {
        return null;
    }

    @Override
    public ISelectionState clone() {
        // No fields exist, so a new instance is all a copy needs.
        return new SelectionStateEventBoxValentine();
    }

    @Override
    public List<ISelectionState> getChoices(ViewContext viewContext) {
        // Always a fresh empty list, which callers may change without side effects.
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
        // Creating the wrapper first sets up the action bar for this state; the picture view is
        // then its only child, and heightInDp is not used.
        StartingPageViewWrapper wrapper = new StartingPageViewWrapper(viewContext, this);
        wrapper.addView(new ViewEventBoxPIPValentine(viewContext.getContext()));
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
