/*
 * Abstract customer-journey UI state that shows a layout with a loading content frame and a bottom
 * bar whose next button calls the subclass's onClickNext. The action bar's up action goes back to
 * the prior UI state. The article id and the next button's text, subtext or icon travel through a
 * Bundle. createBundle builds that Bundle, restore and the constructor read it, and
 * onSaveInstanceState writes it back in one of its two forms.
 */
package de.brilaro.cewe.applib.core.ui.task;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;

public abstract class AbsUISForCustomerJourney extends AbsUIS {
    private static String KEY_ARTICLE_ID = "article_id";

    private static String KEY_DRAWABLE = "drawable";
    private int mArticleId;

    public LoadingFrame mFrame;
    public ViewButtonNavigationBottomBar mBottomBar;
    /**
     * Zero means no icon was restored; a non-zero value makes onSaveInstanceState write the icon
     * form of the bundle instead of the text form.
     */
    private int mDrawableResId = 0;

    public AbsUISForCustomerJourney(UIController uiController, Bundle bundle) throws SwitchingException {
        super(uiController, "Changing UIS");

        // init must run first because restoreInternal writes into mBottomBar, which is null until
        // init looks it up.
        init();

        restoreInternal(bundle);

    }

    private void init() {
        View view = ViewGroup.inflate(getContext(), R.layout.assistant_layout, null);
        addView(view);

        getActionbarConfigurator().clear()
                .setHierarchyUpAction(item -> dispatchBackButtonClick())
                .apply();

        mFrame = (LoadingFrame) view.findViewById(R.id.assistant_content);
        // The content frame starts in its loading view; nothing in this class switches it away.
        mFrame.switchToLoadingView();

        mBottomBar = (ViewButtonNavigationBottomBar) view.findViewById(R.id.assistant_bottom_bar);
        mBottomBar.setNextButtonClickListener(v -> onClickNext());

    }

    /**
     * Text form of the state; the keys "nexttext" and "nextsubtext" must match the ones
     * restoreInternal reads.
     */
    protected static Bundle createBundle(int articleId,
                                         CharSequence nextText,
                                         CharSequence nextSubText) {

        Bundle bundle = new Bundle();

        bundle.putInt(KEY_ARTICLE_ID, articleId);
        bundle.putCharSequence("nextsubtext", nextSubText);
        bundle.putCharSequence("nexttext", nextText);

        return bundle;
    }

    /**
     * Icon form of the state: it carries no text, so restoring it sets the next button's text and
     * subtext to empty.
     */
    public static Bundle createBundle(int articleId,
                                      int drawableResId) {

        Bundle bundle = new Bundle();

        bundle.putInt(KEY_ARTICLE_ID, articleId);
        bundle.putInt(KEY_DRAWABLE,drawableResId);

        return bundle;
    }

    public void restore(Bundle bundle) {
        restoreInternal(bundle);
    }

    private void restoreInternal(Bundle bundle) {
        mArticleId = bundle.getInt(KEY_ARTICLE_ID, 0);
        mBottomBar.setNextButtonText(bundle.getCharSequence("nexttext", ""));
        mBottomBar.setNextButtonSubText(bundle.getCharSequence("nextsubtext", ""));
        // A zero or missing drawable counts as no icon, so mDrawableResId keeps its previous
        // value; for example a bundle from createBundle(7, 0) sets no icon and is later saved in
        // the text form.
        if (bundle.getInt(KEY_DRAWABLE,0) != 0) {
            mDrawableResId = bundle.getInt(KEY_DRAWABLE);
            mBottomBar.setNextButtonIcon(mDrawableResId);
        }
    }


    @Override
    public Bundle onSaveInstanceState() {
        // When an icon is set, only the article id and icon are saved; the button's current text
        // is not kept.
        if (mDrawableResId !=0) {
            return createBundle(mArticleId,mDrawableResId);
        } else {
            return createBundle(mArticleId, mBottomBar.getNextButtonText(), mBottomBar.getNextButtonSubText());
        }
    }

    @Override
    public boolean dispatchBackButtonClick() {
        goBackToPriorUIState();
        return true;
    }

    public abstract void onClickNext();

    public int getArticleId() {
        return mArticleId;
    }
}
