/*
 * Selection state for the phone-case product that wraps one CaseState, either a device or a
 * category. A device state shows the list of that device's case categories, and a category state
 * shows its variants. Clicking a category in the list switches to a new state for that category.
 * Going back from a category returns to a device state built from the category's marketing name,
 * and a device state has neither a previous nor a next step. The teaser and the device's full view
 * both reuse the category list, and equality follows the wrapped CaseState.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.mobilecases;

import android.view.View;
import android.widget.FrameLayout;

import de.brilaro.applib_mobilecase.model.state.CaseState;
import de.brilaro.applib_mobilecase.model.state.CaseStateCategory;
import de.brilaro.applib_mobilecase.model.state.CaseStateDevice;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilSelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.eventbox.StartingPageViewWrapper;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SelectionStateDeinDesignCases implements ISelectionState {

    /**
     * Either a CaseStateDevice or a CaseStateCategory; any other CaseState type gets neither a
     * marketing name nor a previous state.
     */
    CaseState mSelected;

    public SelectionStateDeinDesignCases(CaseState category) {
        mSelected = category;
    }

    @Override
    public Product getProduct() {
        return Product.CASES;
    }

    @Override
    public ISelectionState nextChoice() {
        return null;
    }

    @Override
    public ISelectionState prevChoice() {
        if (mSelected instanceof CaseStateCategory) {
            // collapse current Category
            String marketingName = ((CaseStateCategory) mSelected).getDeviceMarketingName();
            return new SelectionStateDeinDesignCases(new CaseStateDevice(marketingName));
        }
        // A device state, or any state that is not a category, is the top of this flow, so
        // prevChoice returns null.
        return null;
    }

    @Override
    public ISelectionState clone() {
        return new SelectionStateDeinDesignCases(mSelected);
    }

    @Override
    public boolean equals(Object o) {
        // The wrapped CaseStates are compared with Objects.equals, so two states with null
        // selections are equal. Any other object type never matches, because this == o is then
        // false.
        if (o instanceof SelectionStateDeinDesignCases) {
            return Objects.equals(((SelectionStateDeinDesignCases) o).mSelected, mSelected);
        }
        return this == o;
    }

    @Override
    public List<ISelectionState> getChoices(ViewContext viewContext) {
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
    public View createTileView(ViewContext viewContext, ViewSelStateChoicePage.ListenerSwitchToNextState next) {
        return null;
    }

    @Override
    public View createTeaser(ViewContext viewContext, IParentScrollController pp) {
        return createProductList(viewContext);
    }

    private View createProductList(final ViewContext viewContext) {
        // The name stays null unless a device is selected, so a category state builds the list
        // without a device name.
        String marketingName = null;
        if (mSelected instanceof CaseStateDevice) {
            marketingName = ((CaseStateDevice) mSelected).getDeviceMarketingName();
        }
        return new ViewMobileCaseProductList(viewContext.getContext(), marketingName) {
            @Override
            public void onClickedCategory(CaseStateCategory category) {
                UtilSelectionState.switchToChoice(viewContext, new SelectionStateDeinDesignCases(category));
            }

            @Override
            public boolean onClickBackButton() {
                return UtilSelectionState.switchToPrevChoice(viewContext, SelectionStateDeinDesignCases.this);
            }
        };
    }

    @Override
    public View createFullView(ViewContext viewContext, int index) {
        // A category opens the variant list filled from that category; every other selection gets
        // the category list inside the start-page wrapper.
        if (mSelected instanceof CaseStateCategory) {
            final ViewMobileCaseVariantList view = new ViewMobileCaseVariantList(viewContext);
            view.setCaseData((CaseStateCategory) mSelected);
            return view;
        }
        FrameLayout frameLayout = new StartingPageViewWrapper(viewContext, this);
        frameLayout.addView(createProductList(viewContext));
        return frameLayout;
    }

    @Override
    public View createFooter(ViewContext viewContext) {
        return null;
    }

    @Override
    public DisclaimerConfig getDisclaimerConfig(ViewContext viewContext) {
        // No price disclaimer is shown for cases: the type is NONE and both further arguments are
        // null.
        return new DisclaimerConfig(
                PriceDisclaimer.DisclaimerType.NONE,
                null,
                null);
    }
}
