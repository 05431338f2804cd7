/*
 * Choice page that reconfigures the action bar from its state, with its own back handler, whenever
 * the state is applied. When the inherited back handling leaves a press unconsumed, it switches to
 * the main start view instead.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilActionbar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;

public class ViewSelStateFullChoicePage extends ViewSelStateChoicePage {

    public ViewSelStateFullChoicePage(final ViewContext viewContext, final ISelectionState selectionState, final int scrollPos) {
        super(viewContext, selectionState, scrollPos);

    }

    @Override
    protected void onApplyState() {
        super.onApplyState();
        onConfigureActionbar();
    }

    public void onConfigureActionbar() {
        UtilActionbar.configureWithState(getViewContext(), getState(), this::onClickBackButton);
    }

    @Override
    public boolean onClickBackButton() {
        boolean consumed = super.onClickBackButton();
        // The inherited handler has already saved scroll position 0, so reopening this page starts
        // at the top.
        if (!consumed) {
            getViewContext().switchView(new ViewFull_MainStart(getViewContext()));
            return true;
        }
        return consumed;
    }
}
