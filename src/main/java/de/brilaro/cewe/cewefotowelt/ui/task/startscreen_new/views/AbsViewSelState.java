package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.annotation.SuppressLint;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilSelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;

/**
 * A full page of the start screen showing one selection state. The state is applied (e.g. the
 * action bar set up) each time the page is attached.
 */
@SuppressLint("ViewConstructor")
public abstract class AbsViewSelState<T extends ISelectionState> extends AbsViewStart implements BackbuttonListener {

    private final T mState;

    public AbsViewSelState(ViewContext viewContext, T state) {
        super(viewContext);
        mState = state;
    }

    public T getState() {
        return mState;
    }

    /**
     * Called when the page is shown.
     */
    protected void onApplyState() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        onApplyState();
    }

    /**
     * Shows the page of the next step, if there is one.
     */
    public void switchToNextChoice() {
        ISelectionState next = getState().nextChoice();
        if (next != null) {
            UtilSelectionState.switchToChoice(getViewContext(), next);
        }
    }

    /**
     * Goes back to the page of the step before.
     *
     * @return false if this is the first step
     */
    @Override
    public boolean onClickBackButton() {
        ISelectionState prev = getState().prevChoice();
        if (prev == null) {
            return false;
        }
        UtilSelectionState.switchToChoice(getViewContext(), prev);
        return true;
    }
}
