/*
 * Tile for one paper of the chosen photobook size, showing the paper's picture, name and
 * description. The content view is returned empty and filled from a forked task, so the texts
 * appear after the tile is placed. Unlike the format and cover tiles, it shows no price and no
 * info action, and it keeps the base class's behaviour for moving on to the next choice.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

import android.annotation.SuppressLint;
import android.view.View;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.core.concurrent.Forked;

/**
 * Tile of a paper of the chosen photobook format.
 */
@SuppressLint("ViewConstructor")
public class ViewTile_BookPaper extends AbsViewSelStateTile<SelectionStatePhotobook> {

    public ViewTile_BookPaper(ViewContext viewContext, SelectionStatePhotobook state, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
        super(viewContext, state, listener);
    }

    @Override
    protected View initContent() {
        BookPaper paper = getState().getPaper();
        ViewTileArticle content = new ViewTileArticle(getContext());
        Forked.fork(() -> {
            content.setImage(paper.getImageRes());
            content.setTitle(paper.getTitle());
            content.setSubtitle(paper.getSubtitle());
        });
        return content;
    }
}
