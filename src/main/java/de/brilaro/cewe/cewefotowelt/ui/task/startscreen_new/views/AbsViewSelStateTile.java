package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.annotation.SuppressLint;
import android.view.View;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilSelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;

/**
 * A tile on a start screen page standing for one choice. A click tells the listener (the page
 * saves its scroll position) and switches to the next step of the tile's state.
 */
@SuppressLint("ViewConstructor")
public abstract class AbsViewSelStateTile<T extends ISelectionState> extends AbsViewStart {

    private final T mState;
    private final ViewSelStateChoicePage.ListenerSwitchToNextState mListener;
    private View mContent;

    public AbsViewSelStateTile(ViewContext viewContext, T state, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
        super(viewContext);
        mState = state;
        mListener = listener;
        setOnClickListener(v -> {
            handleOnSwitchToNextState();
            switchToNextChoice();
        });
    }

    public T getState() {
        return mState;
    }

    /**
     * Creates the content of the tile. Called once, when the tile is first attached, so the
     * fields of subclasses are set by then.
     */
    protected abstract View initContent();

    @Override
    public void setup() {
        removeAllViews();
        mContent = initContent();
        addView(mContent);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mContent == null) {
            setup();
        }
    }

    protected void handleOnSwitchToNextState() {
        if (mListener != null) {
            mListener.onSwitchToNextState();
        }
    }

    /**
     * Shows the page of the next step of the tile's state.
     */
    public void switchToNextChoice() {
        ISelectionState next = getState().nextChoice();
        if (next != null) {
            UtilSelectionState.switchToChoice(getViewContext(), next);
        }
    }
}
