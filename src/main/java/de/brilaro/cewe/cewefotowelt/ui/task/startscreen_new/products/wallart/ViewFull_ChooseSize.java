/*
 * Full-screen page for choosing a wall art size, wrapping a ViewChooseSize and driving the action
 * bar from it. mHasNextChoice tracks whether a size is selected; each choice updates it and
 * applies the state again, which rebuilds the action bar and shows the next button only while a
 * size is set. Next opens the wall art editor when the state has no further level, and otherwise
 * moves on.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart;

import android.annotation.SuppressLint;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilActionbar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views.ViewChooseSize;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelState;

/**
 * Full page for the SIZE level of wall art. Next is offered once a size is chosen; where no
 * wallholder follows, it opens the editor.
 */
@SuppressLint("ViewConstructor")
public class ViewFull_ChooseSize extends AbsViewSelState<SelectionStateWallArt> {

    private boolean mHasNextChoice;

    public ViewFull_ChooseSize(ViewContext viewContext, SelectionStateWallArt state) {
        super(viewContext, state);
        init();
    }

    private void init() {
        ViewChooseSize sizeView = new ViewChooseSize(getContext(), getViewContext().getArticleProvider(), getState().getWallDecoSelection());
        // Taken from the view's existing selection, so a page rebuilt with a size already chosen
        // offers next at once.
        mHasNextChoice = sizeView.getSelection() != null;
        addView(sizeView);
        sizeView.setOnChoice(size -> {
            mHasNextChoice = size != null;
            onApplyState();
        });
    }

    @Override
    protected void onApplyState() {
        super.onApplyState();
        UtilActionbar.configureWithTitle(getViewContext(), false, getState().getActionBarTitle(getViewContext()), () -> {
            if (mHasNextChoice) {
                getViewContext().getActionbarConfigurator().showNext(item -> switchToNextChoice());
            }
        }, this::onClickBackButton);
    }

    @Override
    public void switchToNextChoice() {
        if (getState().nextChoice() == null) {
            UtilWallArt.goToEditor(getContext(), getState().getWallDecoSelection());
        } else {
            super.switchToNextChoice();
        }
    }

    @Override
    public void setup() {
        // The old child views are cleared before init adds a fresh size view, so repeated setup
        // calls do not stack views.
        removeAllViews();
        init();
    }
}
