/*
 * Tile for one paper of a chosen photo format. Its picture and subtitle come from the format and
 * its title from the paper, all set in a forked task. When the state has no further choice,
 * selecting the tile opens the photo editor for the format's category with the state's wall deco
 * selection; otherwise the base class moves on to the next choice.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import android.annotation.SuppressLint;
import android.view.View;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.core.concurrent.Forked;

/**
 * Tile of a paper of the chosen photo format. Where the paper is the last choice, it opens the
 * editor of the format.
 */
@SuppressLint("ViewConstructor")
public class ViewTile_PhotoPaper extends AbsViewSelStateTile<SelectionStatePhotos> {

    public ViewTile_PhotoPaper(ViewContext viewContext, SelectionStatePhotos state, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
        super(viewContext, state, listener);
    }

    @Override
    protected View initContent() {
        PhotoPaper paper = getState().getPaper();
        PhotoFormat format = getState().getFormat();
        ViewTileArticle content = new ViewTileArticle(getContext());
        Forked.fork(() -> {
            content.setImage(format.getImageRes());
            content.setTitle(paper.getTitle());
            content.setSubtitle(format.getTitle());
        });
        return content;
    }

    @Override
    public void switchToNextChoice() {
        if (getState().nextChoice() == null) {
            // The editor is given the article category, not an article id, together with the wall
            // deco selection gathered in the state.
            UtilPhoto.goToEditor(getContext(), getState().getFormat().getArticleCategory(), getState().getWallDecoSelection(), null);
        } else {
            super.switchToNextChoice();
        }
    }
}
