/*
 * Tile that offers to start a blank card in the state's chosen format instead of picking an event.
 * Image and title are filled on one forked task and the price on another, so the price lookup does
 * not hold back the rest. Tapping opens the editor with a new empty card project for the format's
 * article.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import android.view.View;

import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.card.CWProjectCard;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.core.concurrent.Forked;

public class ViewTile_CardEventBlank extends AbsViewSelStateTile<SelectionStateCards>
{

    public ViewTile_CardEventBlank(ViewContext vCtx, SelectionStateCards state)
    {
        // No next-state listener is given, and switchToNextChoice is overridden to open the editor
        // directly.
        super(vCtx, state, null);
    }


    @Override
    protected View initContent()
    {
        ViewTileArticle contentView = new ViewTileArticle(getContext());
        Forked.fork(() -> {
            contentView.setImage(getImageRes());
            contentView.setTitle(getTitle());
        });
        Forked.fork(() -> {
            contentView.setPrice(getPrice());
        });

        return contentView;
    }


    /**
     * Requires the state to have a format set.
     */
    private int getImageRes()
    {
        return getState().getFormat().getBlankImageRes();
    }


    private String getTitle()
    {
        return getContext().getResources().getString(R.string.st_tile_design_blank_start);
    }


    /**
     * Gives an empty string when the price lookup is interrupted.
     */
    private String getPrice()
    {
        return UtilCard.getBlankCardPrice(getContext(), getState().getFormat().getArticleId());
    }


    @Override
    public void switchToNextChoice()
    {
        UIController ui = (UIController) de.brilaro.cewe.applib.core.ui.UIController.getInstance(getContext());
        String projectName = UtilProject.getProjectName(getContext());

        // The same generated project name is used for the editor and for the empty project created
        // for the format's article.
        UtilProject.goToEditor(CWProjectCard.class, getContext(), projectName, project -> {
            project.createEmpty(ui.getCEWE().
                                        getModule(CWMResources.class).
                                        getFactory(),
                                getState().getFormat().getArticleId(),
                                projectName);
        });
    }

}
