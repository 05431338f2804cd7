/*
 * Tile for the final photobook choice, the cover, showing its picture, name, description and the
 * price of the single article it names. Selecting it either continues to a further choice, when
 * the state reports one, or starts the photobook project for that article through
 * ProjectSpecifics.switchToUIS.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

import android.annotation.SuppressLint;
import android.view.View;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.core.concurrent.Forked;

import java.util.Collections;

/**
 * Tile of a cover of the chosen format and paper. It names one article; choosing it starts a
 * photobook of that article.
 */
@SuppressLint("ViewConstructor")
public class ViewTile_BookCover extends AbsViewSelStateTile<SelectionStatePhotobook> {

    public ViewTile_BookCover(ViewContext viewContext, SelectionStatePhotobook state, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
        super(viewContext, state, listener);
    }

    @Override
    protected View initContent() {
        BookCover cover = getState().getCover();
        ViewTileArticle content = new ViewTileArticle(getContext());
        Forked.fork(() -> {
            content.setImage(cover.getImageRes());
            content.setTitle(cover.getTitle());
            content.setSubtitle(cover.getSubtitle());
        });
        // The lowest-price helper takes a list of article ids, so the cover's one article is
        // wrapped in a singleton list; the result is that article's own price.
        Forked.fork(() -> content.setPrice(UtilProductInfo.getLowestPrice(Collections.singletonList(cover.getArticleId()),
                getViewContext().getArticleProvider(), getContext())));
        return content;
    }

    @Override
    public void switchToNextChoice() {
        // A non-null nextChoice means the selection still has a level below the cover, so the base
        // class handles the switch and no project is started.
        if (getState().nextChoice() != null) {
            super.switchToNextChoice();
            return;
        }
        // The article id and the controller are read on the calling thread, before the fork, so
        // the forked task needs neither the tile nor its state.
        int articleId = getState().getCover().getArticleId();
        UIController controller = UIController.getInstance(getContext());
        // switching to a new project must not run on the main thread
        Forked.fork(() -> ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, controller, "start screen photobook cover", articleId, false, null));
    }
}
