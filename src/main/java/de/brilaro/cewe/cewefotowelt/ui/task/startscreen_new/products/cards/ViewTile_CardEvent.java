/*
 * Tile on a card choice page for one event in one format. The image and subtitle come from the
 * CardFormat, the title from the CardEvent, and the price from the event's design category for the
 * format's article. Selecting the tile does not use the base class's next-state switch; it opens
 * the design chooser for that category and article directly.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import android.annotation.SuppressLint;
import android.view.View;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.core.concurrent.Forked;

/**
 * Tile of a card event: its name and the card price with the event's designs. Choosing it opens
 * the design chooser of the event.
 */
@SuppressLint("ViewConstructor")
public class ViewTile_CardEvent extends AbsViewSelStateTile<SelectionStateCards> {

    public ViewTile_CardEvent(ViewContext viewContext, SelectionStateCards state, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
        super(viewContext, state, listener);
    }

    @Override
    protected View initContent() {
        CardEvent event = getState().getEvent();
        CardFormat format = getState().getFormat();
        ViewTileArticle content = new ViewTileArticle(getContext());
        // The image and texts are filled in one forked task and the price in a second, so a slow
        // price lookup does not hold back the rest; the empty ViewTileArticle is returned at once
        // and filled later.
        Forked.fork(() -> {
            content.setImage(format.getImageRes());
            content.setTitle(event.getTitle());
            content.setSubtitle(format.getTitle());
        });
        Forked.fork(() -> content.setPrice(UtilCard.getDesignCategoryAddonPrice(getContext(), event.getDesignCategory(), format.getArticleId())));
        return content;
    }

    @Override
    public void switchToNextChoice() {
        UtilCard.goToDesignChooser(getContext(), getState().getEvent().getDesignCategory(), getState().getFormat().getArticleId());
    }
}
