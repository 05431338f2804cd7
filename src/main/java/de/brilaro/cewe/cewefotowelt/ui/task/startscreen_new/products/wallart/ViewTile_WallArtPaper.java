/*
 * Builds the tile for one poster paper choice. The image and subtitle come from the state's
 * material and the title from the state's paper, all set in a single forked task. Unlike the
 * material tile, it shows no price. The superclass calls initContent on first attach and moves to
 * the next step on click.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart;

import android.annotation.SuppressLint;
import android.view.View;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.core.concurrent.Forked;

/**
 * Tile of a wall art paper.
 */
@SuppressLint("ViewConstructor")
public class ViewTile_WallArtPaper extends AbsViewSelStateTile<SelectionStateWallArt> {

    public ViewTile_WallArtPaper(ViewContext viewContext, SelectionStateWallArt state, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
        super(viewContext, state, listener);
    }

    @Override
    protected View initContent() {
        WallArtMaterial material = getState().getMaterial();
        ViewTileArticle content = new ViewTileArticle(getContext());
        Forked.fork(() -> {
            content.setImage(material.getImageRes());
            // getPaper is called inside the task, so the title uses the state's paper at the time
            // the task runs.
            content.setTitle(getState().getPaper().getTitle());
            content.setSubtitle(material.getTitle());
        });
        return content;
    }
}
