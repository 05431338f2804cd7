/*
 * Builds the tile for one wall art material choice. The superclass calls initContent on first
 * attach and, on click, moves to the state's next step. This class fills an article tile with the
 * material's image and title in one forked task, and its lowest price in a second forked task.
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
 * Tile of a wall art material.
 */
@SuppressLint("ViewConstructor")
public class ViewTile_WallArtMaterial extends AbsViewSelStateTile<SelectionStateWallArt> {

    public ViewTile_WallArtMaterial(ViewContext viewContext, SelectionStateWallArt state, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
        super(viewContext, state, listener);
    }

    @Override
    protected View initContent() {
        // The material is read from the state once, and both lambdas capture it.
        WallArtMaterial material = getState().getMaterial();
        ViewTileArticle content = new ViewTileArticle(getContext());
        Forked.fork(() -> {
            content.setImage(material.getImageRes());
            content.setTitle(material.getTitle());
        });
        // the price lookup is slow, so it does not hold back the rest
        Forked.fork(() -> content.setPrice(material.getPrice()));
        // Nothing here sets image, title or price, so the returned tile gets them only from the
        // forked tasks.
        return content;
    }
}
