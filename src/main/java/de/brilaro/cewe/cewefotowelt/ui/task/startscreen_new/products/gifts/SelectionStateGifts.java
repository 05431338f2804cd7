/*
 * Defines the gifts product as a single start-screen selection state with no next, previous or
 * child choices. The start screen can show it in two forms. One is a teaser built by
 * ViewTeaser_Gifts. The other is a full choice page, built from this state and the requested
 * height in dp. It offers no tile or footer view. Both titles come from the product enum, and the
 * disclaimer config asks for the NONE price-disclaimer type.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.gifts;

import android.view.View;

import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateFullChoicePage;

import java.util.ArrayList;
import java.util.List;

public class SelectionStateGifts implements ISelectionState {

    public SelectionStateGifts() {
    }

    @Override
    public Product getProduct() {
        return Product.GIFTS;
    }

    @Override
    public ISelectionState nextChoice() {
        // Null for both directions leaves no neighbouring state to move to.
        return null;
    }

    @Override
    public ISelectionState prevChoice() {
        return null;
    }

    @Override
    public String getActionBarTitle(ViewContext viewContext) {
        return getProduct().getTitle(viewContext);
    }

    @Override
    public ISelectionState clone() {
        // Having no fields, a new instance carries the same state; under equals below, though, the
        // copy is not equal to the original.
        return new SelectionStateGifts();
    }

    @Override
    public List<ISelectionState> getChoices(ViewContext viewContext) {
        return new ArrayList<>();
    }

    @Override
    public String getPageTitle(ViewContext viewContext) {
        return getProduct().getTitle(viewContext);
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
        // The teaser does its own loading in the background; the scroll controller is not passed
        // on.
        return new ViewTeaser_Gifts(viewContext);
    }

    @Override
    public View createFullView(ViewContext viewContext, int heightInDp) {
        return new ViewSelStateFullChoicePage(viewContext, this, heightInDp);
    }

    @Override
    public DisclaimerConfig getDisclaimerConfig(ViewContext viewContext) {
        // Requests the NONE disclaimer type, with both remaining arguments null.
        return new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NONE, null, null);
    }


    @Override
    public boolean equals(Object obj) {
        // Identity equality: two distinct instances, including an instance and its clone, never
        // compare equal. Since hashCode is left as Object's identity hash, the two stay
        // consistent.
        return obj == this;
    }
}
