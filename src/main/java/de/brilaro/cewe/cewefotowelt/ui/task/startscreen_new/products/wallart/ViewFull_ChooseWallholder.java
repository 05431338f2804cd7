/*
 * Full-screen page for choosing a wall art wallholder, wrapping a ViewChooseWallholder. Unlike the
 * size page, next is offered even before any choice, because init sets mHasNextChoice to true and
 * nothing in this class sets it to false. Next opens the wall art editor with the wall deco
 * selection when the state has no further level, and otherwise the base class moves on.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart;

import android.annotation.SuppressLint;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilActionbar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views.ViewChooseWallholder;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelState;

/**
 * Full page for the WALLHOLDER level of wall art, the last one: next opens the editor with the
 * chosen wallholder (or none).
 */
@SuppressLint("ViewConstructor")
public class ViewFull_ChooseWallholder extends AbsViewSelState<SelectionStateWallArt> {

    private boolean mHasNextChoice;

    public ViewFull_ChooseWallholder(ViewContext viewContext, SelectionStateWallArt state) {
        super(viewContext, state);
        init();
    }

    private void init() {
        ViewChooseWallholder holderView = new ViewChooseWallholder(getContext(), getViewContext().getArticleProvider(), getState().getWallDecoSelection());
        mHasNextChoice = true;
        addView(holderView);
        // The chosen wallholder value is not used here; applying the state again rebuilds the
        // action bar with the state's current title.
        holderView.setOnChoice(wallholder -> onApplyState());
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
        // Clears the children before init, so a fresh wallholder view replaces the old one instead
        // of being added beside it.
        removeAllViews();
        init();
    }
}
