/*
 * Frame container for an event-box full view. On construction it sets the action bar from the
 * given selection state and routes the bar's back button to onClickBackButton, which swaps the
 * current view for a new main start view.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.eventbox;

import android.widget.FrameLayout;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilActionbar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.BackbuttonListener;

public class StartingPageViewWrapper extends FrameLayout implements BackbuttonListener {

    private ViewContext mViewContext;


    public StartingPageViewWrapper(ViewContext viewContext, ISelectionState state) {
        super(viewContext.getContext());
        mViewContext = viewContext;
        // The method reference means back presses from the action bar reach this wrapper.
        UtilActionbar.configureWithState(mViewContext, state, this::onClickBackButton);
    }


    @Override
    public boolean onClickBackButton() {
        if (mViewContext != null) {
            mViewContext.switchView(new ViewFull_MainStart(mViewContext));
        } else {
            throw new IllegalStateException("No view context here :(");
        }
        // Returning true reports the back press as handled.
        return true;
    }
}
