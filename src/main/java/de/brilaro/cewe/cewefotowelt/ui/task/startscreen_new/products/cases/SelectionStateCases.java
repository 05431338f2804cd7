/*
 * Selection state for the cases product, a leaf with no sub-choices. Its choice list is empty, and
 * the tile view, footer, next choice and previous choice are all null. Both titles come from
 * Product.CASES. The teaser is a ViewTeaser_Cases, the full view is a ViewSelStateFullChoicePage
 * over this state, and the disclaimer is of type NONE.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cases;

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

public class SelectionStateCases implements ISelectionState {

    @Override
    public Product getProduct() {
        return Product.CASES;
    }

    @Override
    public ISelectionState clone() {
        // No fields exist, so a new instance is a full copy.
        return new SelectionStateCases();
    }

    @Override
    public List<ISelectionState> getChoices(ViewContext context) {
        // A new list is returned on each call, so callers may change it without affecting later
        // calls.
        return new ArrayList<>(); // cases are direct products without choices
    }

    @Override
    public String getActionBarTitle(ViewContext context) {
        return getProduct().getTitle(context);
    }

    @Override
    public String getPageTitle(ViewContext context) {
        return getProduct().getTitle(context);
    }

    @Override
    public View createTileView(ViewContext context, ViewSelStateChoicePage.ListenerSwitchToNextState l) {
        // Callers must cope with null, since this state offers no tile.
        return null; // there are no choices
    }

    @Override
    public View createTeaser(ViewContext context, IParentScrollController parent) {
        return new ViewTeaser_Cases(context);
    }

    @Override
    public View createFullView(ViewContext context, int alignment) {
        return new ViewSelStateFullChoicePage(context, this, alignment);
    }

    @Override
    public DisclaimerConfig getDisclaimerConfig(ViewContext context) {
        // NONE type, with null for both remaining arguments.
        return new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NONE, null, null);
    }

    @Override
    public View createFooter(ViewContext context) {
        // No footer view is created for this state.
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // Identity comparison, so a clone is never equal to the state it came from.
        return this == o;
    }

    @Override
    public ISelectionState nextChoice() {
        // Null because there is no following choice to move to.
        return null; // no choice
    }

    @Override
    public ISelectionState prevChoice() {
        return null; // no choice
    }
}
