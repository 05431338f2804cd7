/*
 * Shows the advent-calendar design choices for one article and image as a list of cards and passes
 * the selected design on to the overview screen. The constructor reads the outer bundle from
 * createBundle: its "super" part goes to the base class, and the article and image ids go to
 * restoreInternal, which builds the adapter and the RecyclerView. The same ids are written again
 * when the state is saved. Every exit path (save, next, back) closes the adapter first.
 */
package de.brilaro.cewe.applib.calendar.ui.task.assistent;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.calendar.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.AbsUISForCustomerJourney;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.utils.ViewThreads;
import de.brilaro.cewe.resources.ArticleCategory;

import java.io.IOException;

import std.datasource.abstractions.dao.Id;

public class UIS_AdventCalendarDesign extends AbsUISForCustomerJourney {
    /**
     * Bundle keys shared by createBundle and restoreInternal; the base-class state sits nested
     * under _KEY_SUPERSTATE, not beside the screen's own values.
     */
    private static String _KEY_SUPERSTATE = "super";
    private static String _KEY_IMAGE = "image";
    private static String _KEY_ARTICLE = "article";
    private int mArticleId;
    private Id mImageId;
    private AdapterAdventCalendarDesign mAdapter;

    /**
     * Builds the state the constructor expects: a nested base bundle with the article id and the
     * "next" and "to overview" button texts, plus the image id as a Serializable and the article
     * id as an int.
     */
    public static Bundle createBundle(Context context, int articleId, Id imageId) {
        Bundle b = new Bundle();
        Bundle superBundle = AbsUISForCustomerJourney.createBundle(
                articleId,
                context.getResources().getText(R.string.button_next),
                context.getResources().getText(R.string.book_button_to_overview));
        b.putBundle(_KEY_SUPERSTATE, superBundle);

        b.putSerializable(_KEY_IMAGE, imageId);
        b.putInt(_KEY_ARTICLE, articleId);
        return b;
    }

    @Override
    public Bundle onSaveInstanceState() {
        // The adapter is closed before the state is rebuilt. The returned bundle holds only the
        // article and image ids, as createBundle makes them.
        closeAdapter();
        return createBundle(getContext(), mArticleId, mImageId);
    }

    public UIS_AdventCalendarDesign(UIController controller, Bundle savedState) throws SwitchingException {
        // The base class gets only the nested bundle, so savedState must come from createBundle or
        // it would lack the "super" entry.
        super(controller, savedState.getBundle(_KEY_SUPERSTATE));
        init();
        getActionbarConfigurator()
                .setHierarchyUpAction((item) -> dispatchBackButtonClick())
                .setTitle(R.string.eventbox_choose_design)
                .apply();
        // Runs after init and the action-bar setup, so the card list is built last and takes over
        // mFrame.
        restoreInternal(savedState);
    }

    private void init() {
        // The price lookup for the bottom bar is handed to ViewThreads, which is bound to
        // mBottomBar. It uses the article id the base class restored, not mArticleId, which is
        // still unset at this point.
        ViewThreads threads = new ViewThreads(mBottomBar);
        threads.switchThreadIgnoreInterrupt(() -> {
            // Get the correct Price
            UtilProductInfo.setupSimplePriceInfo(getContext(), getArticleId(), mBottomBar, PriceListCategories.CALENDAR, ArticleCategory.AdventCalendar);
        });
    }

    private void restoreInternal(Bundle savedState) {
        mArticleId = savedState.getInt(_KEY_ARTICLE);
        // The cast needs the value stored by createBundle's putSerializable; a missing key gives
        // null here, which is then passed on to the adapter.
        mImageId = (Id) savedState.getSerializable(_KEY_IMAGE);
        mAdapter = new AdapterAdventCalendarDesign(getContext(), mArticleId, mImageId);
        RecyclerView cardList = new RecyclerView(getContext());
        cardList.setAdapter(mAdapter);


        // Portrait shows one card per row; any other orientation, such as landscape, uses a
        // two-column grid.
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            cardList.setLayoutManager(new LinearLayoutManager(getContext()));
        } else {
            cardList.setLayoutManager(new GridLayoutManager(getContext(), 2));
        }

        mFrame.switchToView(cardList, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }


    @Override
    public void onClickNext() {
        closeAdapter();
        // The next screen is created lazily in the supplier passed to UIStates.setGoing and
        // receives the adapter's selected design along with the same article and image ids.
        UIStates.setGoing(UIStates.UIDirection.Forward, getController(), () -> {
            return new UIS_OverviewAdventCalendar(getController(),
                    UIS_OverviewAdventCalendar.createBundle(mArticleId, mImageId, mAdapter.getSelectedDesign()));
        });
    }

    @Override
    public boolean dispatchBackButtonClick() {
        closeAdapter();
        return super.dispatchBackButtonClick();
    }

    /**
     * Does nothing when the adapter has not been created yet. An IOException from close is
     * swallowed so that saving or navigating still goes on.
     */
    public void closeAdapter() {
        if (mAdapter != null) {
            try {
                mAdapter.close();
            } catch (IOException ignored) {
            }
        }
    }
}
