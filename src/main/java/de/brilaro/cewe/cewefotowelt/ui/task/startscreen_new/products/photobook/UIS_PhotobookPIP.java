/*
 * Shows a photobook configuration overview preset to the default photobook article and, when the
 * user confirms, moves on to photo selection for the chosen article. On confirm, goNext looks up
 * the article's size and meta categories, paper and cover off the calling thread, builds an
 * InfoAssistent from them, then hands the screen switch to main.runLater. Instance state is saved
 * and restored as one bundle holding the base state and the overview's state.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

import android.os.Bundle;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.analytics.firebaseremote.UtilFirebaseABTesting;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib_book.AutogeneratorPhotoselection.UIS_AutogeneratorPhotoselection;
import de.brilaro.cewe.applib_book.assistent.config.PhotobookConfigOverview;
import de.brilaro.cewe.applib_book.utils.UtilPhotobook;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.Forked;

import java.util.List;

public class UIS_PhotobookPIP extends AbsUIS {

    /**
     * Created in init, so it exists before any restore from a bundle.
     */
    private PhotobookConfigOverview mContent;

    public UIS_PhotobookPIP(UIController uiControl, Bundle bundle) throws SwitchingException {
        // Delegating first runs init, which creates mContent; the restore below would hit a null
        // mContent without it.
        this(uiControl);
        onRestoreInstanceState(bundle);
    }

    public UIS_PhotobookPIP(UIController uiControl) throws SwitchingException {
        super(uiControl, UIS_PhotobookPIP.class.getName());
        init();
    }

    private void init() {
        // The up arrow takes the same path as the hardware back button.
        getActionbarConfigurator()
                .setHierarchyUpAction(v -> dispatchBackButtonClick())
                .setTitle(R.string.startscreen_tile_photobooks)
                .apply();

        mContent = new PhotobookConfigOverview(mContext);
        int idPhotobookDefault = UtilPhotobook.getDefaultPhotobookArticleId(mContext);
        // The overview opens on the default photobook article.
        mContent.setArticleId(idPhotobookDefault, true);
        mContent.setNextButtonText(getContext().getString(R.string.book_configurator_action_title));
        mContent.setConfirmListener(articleId -> goNext(articleId));
        addView(mContent);
    }

    @Override
    public Bundle onSaveInstanceState() {
        // These key names must match the ones read in onRestoreInstanceState.
        Bundle frame = new Bundle();
        frame.putParcelable("superstate", super.onSaveInstanceState());
        frame.putParcelable("contentstate", mContent.onSaveInstanceState());
        return frame;
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state.getParcelable("superstate"));
        // Expects a bundle written by onSaveInstanceState. The base and content states are read
        // back under their keys here.
        mContent.onRestoreInstanceState(state.getParcelable("contentstate"));
    }

    private void goNext(int articleId) {
        // The article lookups run inside Forked.forkRunIgnoreInterrupt rather than on the caller's
        // thread.
        Forked.forkRunIgnoreInterrupt(() -> {
            ArticleProvider articleProvider = AbsApplicationCewe.getCeweResources(getContext()).getArticleProvider();
            try {
                List<ArticleCategory> articleCategories = articleProvider.getArticleCategories(articleId);

                // The A/B success event fires only when the confirmed article equals the current
                // default article id.
                int idPhotobookDefault = UtilPhotobook.getDefaultPhotobookArticleId(mContext);
                boolean isDefaultProduct = idPhotobookDefault == articleId;
                if (isDefaultProduct)
                    UtilFirebaseABTesting.sendSuccessEvent(getContext(), UtilFirebaseABTesting.ABTest.DEFAULT_PHOTOBOOK);

                ArticleCategory category = null;
                ArticleCategory metaCategory = null;
                // If several categories pass the same test, the last one in the list wins.
                for (ArticleCategory mCategory : articleCategories) {
                    if (ArticleCategory.isPhotobookSizeCategory(mCategory)) {
                        category = mCategory;
                    } else if (ArticleCategory.isPhotobookSizeMetaCategory(mCategory)) {
                        metaCategory = mCategory;
                    }
                }

                // Both categories are needed to build the InfoAssistent, so a missing one ends the
                // task with an exception.
                if (category == null || metaCategory == null) {
                    // This should not happen!
                    throw new RuntimeException("No formatCategory or metaCategory found");
                }

                InfoAssistent infoAssistent = new InfoAssistent(category, metaCategory);
                infoAssistent.setPaper(articleProvider.getPaper(articleId));
                infoAssistent.setCover(articleProvider.getCover(articleId));
                infoAssistent.setIdArticle(articleId);

                // The screen switch is queued through main.runLater with a forward direction, and
                // the next screen receives the filled InfoAssistent.
                main.runLater(() -> {
                    UIStates.setGoing(UIStates.UIDirection.Forward, UIController.getInstance(getContext()),
                            () -> new UIS_AutogeneratorPhotoselection(UIController.getInstance(getContext()), infoAssistent));
                });
            } catch (EntityNotFoundException e) {
                // A failed article lookup is rethrown as an unchecked exception.
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public boolean dispatchBackButtonClick() {
        // Always reports the click as handled after returning to the prior UI state.
        goBackToPriorUIState();
        return true;
    }
}
