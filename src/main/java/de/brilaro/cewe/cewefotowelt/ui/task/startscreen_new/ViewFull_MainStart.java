/*
 * Shows the root page of the start screen. A MainState produces one selection state per product in
 * the view context's categories, and each becomes a tile. initTileView picks the tile kind: a
 * photobook tile, a postcard tile that switches straight to the postcard editor, or a plain
 * product tile. Each tile gets saveScrollPos, so the page's position can be kept when a tile is
 * used. MainState has no product and no next or previous state, and it rebuilds this page through
 * createFullView at a given scroll position.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new;

import android.annotation.SuppressLint;
import android.view.View;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;

import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewTile_Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewTile_ProductPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.util.UtilProductsDecor;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.concurrent.Forked;

import java.util.ArrayList;
import java.util.List;

/**
 * The main page of the start screen: a tile for each product of the start screen's categories,
 * below the key account's logo.
 */
@SuppressLint("ViewConstructor")
public class ViewFull_MainStart extends ViewSelStateChoicePage {

    public ViewFull_MainStart(ViewContext viewContext) {
        // Opens the page scrolled to the top.
        this(viewContext, 0);
    }

    public ViewFull_MainStart(ViewContext viewContext, int scrollPos) {
        // A fresh MainState is the page's state; scrollPos restores an earlier position.
        super(viewContext, new MainState(), scrollPos);
    }

    @Override
    protected void onApplyState() {
        // The parent applies the state first; action mode is entered only after that.
        super.onApplyState();
        enterActionMode();
    }

    @Override
    protected View initTileView(ISelectionState choice) {
        // a product tile opens the first page of the product
        if (choice.getProduct() == Product.PHOTOBOOK) {
            // Photobook choices get their own tile class; saveScrollPos is handed over as a
            // callback.
            return new ViewTile_ProductPhotobook(getViewContext(), choice, this::saveScrollPos);
        }
        if (choice.getProduct() == Product.POSTCARD) {
            // the postcard article opens its editor as a link to it does
            return new ViewTile_Product(getViewContext(), choice, this::saveScrollPos) {
                @Override
                public void switchToNextChoice() {
                    // Takes the first article of the Postcards category, so at least one must
                    // exist or get(0) fails.
                    int articleId = getViewContext().getArticleProvider().getArticlesByCategories(ArticleCategory.Postcards).get(0);
                    // The switch to the postcard's UI state is handed to Forked.forkRun, carrying
                    // the article id found above and the source label "postcard tile".
                    Forked.forkRun(() -> ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, UIController.getInstance(getContext()), "postcard tile", articleId, false, null));
                }
            };
        }
        return new ViewTile_Product(getViewContext(), choice, this::saveScrollPos);
    }

    @Override
    public boolean addDecorViews() {
        // The decor is added to this page's content with a null third argument, and its boolean
        // result is returned unchanged.
        return UtilProductsDecor.addDecorViewToPageLayout(getViewContext(), getContent(), null);
    }

    /**
     * The state of the main page: its choices are the first steps of the products.
     */
    static class MainState implements ISelectionState {

        @Override
        public Product getProduct() {
            // The main page belongs to no product.
            return null;
        }

        @Override
        public ISelectionState nextChoice() {
            // The root state has no next or previous state of its own; moving on goes through the
            // product choices.
            return null;
        }

        @Override
        public ISelectionState prevChoice() {
            return null;
        }

        @Override
        public MainState clone() {
            // MainState has no fields, so a new instance is a full copy.
            return new MainState();
        }

        @Override
        public List<ISelectionState> getChoices(ViewContext viewContext) {
            List<ISelectionState> res = new ArrayList<>();
            for (Product product : viewContext.getCategories().getProducts()) {
                ISelectionState state = product.createSelectionState(viewContext);
                // Only states reporting the same product are kept; a product whose
                // createSelectionState yields a state for another product gets no tile.
                if (state.getProduct() == product) res.add(state);
            }
            return res;
        }

        @Override
        public String getActionBarTitle(ViewContext viewContext) {
            // Both the action bar and the page title show the app name from resources.
            return viewContext.getContext().getString(R.string.app_name);
        }

        @Override
        public String getPageTitle(ViewContext viewContext) {
            return getActionBarTitle(viewContext);
        }

        @Override
        public View createTileView(ViewContext viewContext, ListenerSwitchToNextState listenerSwitchToNextState) {
            // The main page supplies no tile, teaser, footer or disclaimer config of its own and
            // returns null for each.
            return null;
        }

        @Override
        public View createTeaser(ViewContext viewContext, IParentScrollController parentScrollController) {
            return null;
        }

        @Override
        public View createFooter(ViewContext viewContext) {
            return null;
        }

        @Override
        public DisclaimerConfig getDisclaimerConfig(ViewContext viewContext) {
            return null;
        }

        @Override
        public View createFullView(ViewContext viewContext, int scrollPos) {
            // Rebuilds the main page at the given scroll position.
            return new ViewFull_MainStart(viewContext, scrollPos);
        }
    }
}
