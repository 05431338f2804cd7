/*
 * Full-page step for picking the aspect of the given state's wall deco selection. A
 * ViewChooseAspect is bound to that selection, the Next action is offered only while an aspect is
 * selected, and tapping the aspect that is already selected moves on to the next choice.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilActionbar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views.ViewChooseAspect;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelState;
import de.brilaro.cewe.resources.ArticleCategory;

import std.Procedure;

public class ViewFull_ChooseAspect extends AbsViewSelState<SelectionStateWallArt> {

    private boolean mHasNextChoice;

    public ViewFull_ChooseAspect(final ViewContext vc, SelectionStateWallArt state) {
        super(vc, state);
        init();
    }

    private void init() {

        final ViewChooseAspect aspectView = new ViewChooseAspect(getContext(), getViewContext().getArticleProvider(),
                getState().getWallDecoSelection());
        addView(aspectView);
        // An aspect already present in the state allows Next straight away.
        mHasNextChoice = aspectView.getSelection() != null;

        aspectView.setOnChoice(new Procedure<ArticleCategory>() {

            // Starts as the current selection, so a first tap on the preselected aspect advances
            // at once; a tap on a different aspect only selects it, and a second tap on that
            // aspect advances.
            ArticleCategory mLastChoice = aspectView.getSelection();

            @Override
            public void apply(final ArticleCategory c) {
                mHasNextChoice = c != null;
                onApplyState();
                if (mHasNextChoice) {
                    if (c == mLastChoice) {
                        // click on the current selection
                        switchToNextChoice();
                    }
                }
                mLastChoice = c;
            }
        });
    }

    @Override
    protected void onApplyState() {
        super.onApplyState();
        // The Next action is added only while mHasNextChoice is true, and tapping it calls
        // switchToNextChoice.
        UtilActionbar.configureWithTitle(getViewContext(), false,
                getState().getActionBarTitle(getViewContext()),
                () -> {
                    if (mHasNextChoice) {
                        getViewContext().getActionbarConfigurator().showNext(actionbarItem -> switchToNextChoice());
                    }
                },
                this::onClickBackButton);
    }

    @Override
    public void setup() {
        // Rebuilding replaces the aspect view and its listener, which resets mLastChoice to the
        // selection at that moment.
        removeAllViews();
        init();
    }
}
