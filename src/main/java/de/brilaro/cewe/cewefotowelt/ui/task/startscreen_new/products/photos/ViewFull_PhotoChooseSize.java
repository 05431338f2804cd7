/*
 * Full-screen SIZE step for photo products. It embeds a size chooser bound to the state's
 * WallDecoSelection and offers Next in the action bar only while a size is selected. Next goes to
 * a further level if one exists; at the last level it opens the editor.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilActionbar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views.ViewChooseSize;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelState;
import de.brilaro.cewe.resources.ArticleCategory;

import std.Procedure;

public class ViewFull_PhotoChooseSize extends AbsViewSelState<SelectionStatePhotos> {


    /**
     * Whether Next is offered. It starts from the chooser's preselection and is updated on every
     * choice.
     */
    private boolean mHasNextChoice;

    public ViewFull_PhotoChooseSize(ViewContext ctx, SelectionStatePhotos photoChooseSizeSelectionState) {
        super(ctx, photoChooseSizeSelectionState);
        init();
    }

    private void init() {
        ViewChooseSize chooseSizeView = new ViewChooseSize(getContext(), getViewContext().getArticleProvider(), getState().getWallDecoSelection());
        addView(chooseSizeView);
        mHasNextChoice = chooseSizeView.getSelection() != null;
        chooseSizeView.setOnChoice(new Procedure<ArticleCategory>() {
            ArticleCategory lastChoice = chooseSizeView.getSelection();

            @Override
            public void apply(ArticleCategory arg) {
                mHasNextChoice = arg != null;
                // Rebuilds the action bar at once, so Next appears or disappears with the
                // selection.
                onApplyState();
                lastChoice = arg;
            }
        });
    }

    @Override
    protected void onApplyState() {
        super.onApplyState();

        UtilActionbar.configureWithTitle(getViewContext(), false, getState().getActionBarTitle(getViewContext()), () -> {
            if (mHasNextChoice)
                getViewContext().getActionbarConfigurator().showNext(item -> switchToNextChoice());
        }, this::onClickBackButton);
    }

    @Override
    public void switchToNextChoice() {
        // A null nextChoice means SIZE is the last level. The base transition runs first, then the
        // editor opens with the category and the size selection; the paper is null, which
        // goToEditor reads only for Photoprint.
        if (getState().nextChoice() == null) {
            super.switchToNextChoice();
            UtilPhoto.goToEditor(getContext(), getState().getFormat().getArticleCategory(), getState().getWallDecoSelection(), null);
        } else {
            super.switchToNextChoice();
        }
    }

    @Override
    public void setup() {
        // Recreates the chooser from scratch, so it reads the current selection again.
        this.removeAllViews();
        init();
    }
}
