/*
 * Tile for one photobook size. Its image, name and description are set together in one forked task
 * and the lowest price in a second one, and an info action opens a product info dialog for the
 * format. This class does not override the switch to the next state, so selection uses the base
 * class's behaviour.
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
 * Tile of a photobook format: its picture, name, size, lowest price and the product info.
 */
@SuppressLint("ViewConstructor")
public class ViewTile_BookFormat extends AbsViewSelStateTile<SelectionStatePhotobook> {

    public ViewTile_BookFormat(ViewContext viewContext, SelectionStatePhotobook state, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
        super(viewContext, state, listener);
    }

    @Override
    protected View initContent() {
        BookFormat format = getState().getFormat();
        ViewTileArticle content = new ViewTileArticle(getContext());
        Forked.fork(() -> {
            content.setImage(format.getImageRes());
            content.setTitle(format.getTitle());
            content.setSubtitle(format.getSubtitle());
            // The info action is attached in the same task as the texts, so it becomes available
            // only once that task has run.
            content.setInfoAction(this::showProductInfo);
        });
        // the price lookup is slow, so it does not hold back the texts
        Forked.fork(() -> content.setPrice(format.getPrice(getViewContext().getArticleProvider())));
        return content;
    }

    private void showProductInfo() {
        // The dialog view is built and filled inside a forked task. setBookFormat declares
        // InterruptedException, and the catch below swallows it.
        Forked.fork(() -> {
            ViewProductInfo_BookFormat infoView = new ViewProductInfo_BookFormat(getContext());
            try {
                infoView.setBookFormat(getViewContext(), getState().getFormat());
                infoView.showAsDialog();
            } catch (InterruptedException e) {
                // the dialog is not shown
            }
        });
    }
}
