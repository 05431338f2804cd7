/*
 * Runs the design-choice step of a guided flow. It reads an article id and two photo ids from its
 * argument bundle, shows the available designs in a RecyclerView through AdapterEventboxDesigns,
 * and forwards the choice to UIS_EventBoxOverview. Loading happens in fillWithDesignViews, which
 * fetches designs inside a Forked.forkRun task and posts list changes through main.runLater. It
 * runs again when the photos are swapped or when the adapter's load-more row invalidates the data.
 * The chosen design lives in mChosenDesignId, which is recreated on each load with its value
 * carried over and shared with the adapter's tiles.
 */
package de.brilaro.applib.eventbox.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import de.brilaro.adapter_tools.RecyclerViewAdapter;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.applib.eventbox.styles.EventBoxStyle;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.dlc.DLCManagerFactory;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsParcelableArgsUIS;
import de.brilaro.cewe.applib.core.ui.task.AbsParcelableArgsUISKt;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;
import de.brilaro.cewe.applib.core.utils.DebounceLock;
import de.brilaro.cewe.applib.core.utils.UtilArticles;
import de.brilaro.cewe.applib.eventbox.R;
import de.brilaro.cewe.event_box.downloader.EventBoxStyleDownloader;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.lang.Pair;
import de.brilaro.core.log.Log;
import de.brilaro.dsError.UtilDSError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import std.datasource.abstractions.dao.Id;

public class UIS_EventBoxAssistDesign extends AbsParcelableArgsUIS<Bundle> {
    private RecyclerView mList;
    private int                                       mArticleId;
    private AdapterEventboxDesigns                    mAdapter;
    private Pair<Id, Id>                              mPhotos;
    private List<String>                              mStyleWhitelist;
    private ViewButtonNavigationBottomBar             mBottomBar;
    /**
     * Null until the first load creates it, so readers check for null first.
     */
    private MutableLiveData<EventBoxStyleDownloader.DesignElement> mChosenDesignId = null;

    /**
     * Taken by the adapter's failure callback before it posts a back navigation.
     */
    private DebounceLock                              mLock = new DebounceLock();

    public UIS_EventBoxAssistDesign(UIController context) throws SwitchingException {
        super(context);

    }

    /**
     * Writes the keys that onCreate reads and onClickedNext reuses. Both photo ids go in through
     * putSerializable, so Id must be Serializable for this to compile.
     */
    public static Bundle createBundle(int articleId, Pair<Id, Id> selectedPhotos) throws SwitchingException {
        Bundle bundle = new Bundle();
        bundle.putInt("state_article_id", articleId);
        bundle.putSerializable("state_selection_first", selectedPhotos.getFirst());
        bundle.putSerializable("state_selection_second", selectedPhotos.getSecond());
        return bundle;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keys match createBundle; a missing key gives 0 for the article id and null for the photo
        // ids.
        mArticleId = savedInstanceState.getInt("state_article_id");
        mPhotos = new Pair<Id, Id>(
                        (Id) savedInstanceState.get("state_selection_first"),
                        (Id) savedInstanceState.get("state_selection_second"));
        init();
    }

    private void init() {
        View content = LayoutInflater.from(getContext()).inflate(R.layout.eventbox_assistant_design, null);
        addView(content);

        getActionbarConfigurator()
                .setHierarchyUpAction((item) -> dispatchBackButtonClick())
                .setTitle(R.string.eventbox_choose_design)
                .apply();

        mBottomBar = (ViewButtonNavigationBottomBar) content.findViewById(R.id.assistant_bottom_bar);
        mList = (RecyclerView) content.findViewById(R.id.list);

        fillWithDesignViews();

        mBottomBar.setNextButtonClickListener((v) -> onClickedNext());
        mBottomBar.setNextButtonText(getContext().getString(R.string.eventbox_finish_photoselection));
        mBottomBar.setNextButtonSubText(getContext().getResources().getString(R.string.book_button_to_overview));
        mBottomBar.setInfoText(getContext().getResources().getString(R.string.eventbox_swap_images));
        mBottomBar.setInfoClickListener((v) -> onClickChangeFrontpicture());
        // With no download server configured, mStyleWhitelist gets the category whitelist; any
        // configured server leaves it null. getDesigns is passed this field when fetching.
        boolean usesLocalStyles = ((UIController) mController).getCEWE().getModule(CWMConfiguration.class)
                .getPhotoworldConfiguration().getDlpServer() == null;
        if(!usesLocalStyles) {
            mStyleWhitelist = null;
        } else {
            mStyleWhitelist = getWhitelist();
        }
    }

    private void fillWithDesignViews() {
        Forked.forkRun(() -> {
            try {
                UtilDSError.handleErrors(getContext(), true, () -> {
                    // recreate the live data on the main thread, keeping the current choice
                    main.ran(() -> {
                        EventBoxStyleDownloader.DesignElement chosen = mChosenDesignId != null ? mChosenDesignId.getValue() : null;
                        mChosenDesignId = new MutableLiveData<>();
                        mChosenDesignId.setValue(chosen);
                    });

                    final List<EventBoxStyleDownloader.DesignElement> data = new ArrayList<>();
                    // Index 0 is always a null entry. The adapter shows it as a plain selection
                    // tile, and choosing it makes onClickedNext send a null design id.
                    data.add(null);
                    try {
                        // If the fetch throws anything, the catch switches to the offline list for
                        // the article's type and appends the load-more sentinel, whose click
                        // starts another load.
                        data.addAll(Arrays.asList(getDesigns(getContext(), mStyleWhitelist)));
                    } catch (Throwable e) {
                        data.addAll(Arrays.asList(EventBoxStyle.getDesignElementIdOfflineList(getContext(), AbsApplicationCewe.getCeweResources(getContext()).getArticleProvider().getArticleById(mArticleId).getType())));

                        if (!data.isEmpty()) {
                            data.add(AdapterEventboxDesigns.LOAD_MORE_VIEW);
                        }
                    }

                    // The adapter always gets the category whitelist from getWhitelist, separate
                    // from mStyleWhitelist, so tile warnings follow the article's categories.
                    mAdapter = new AdapterEventboxDesigns(mArticleId, data, mPhotos.getFirst(), mChosenDesignId, getWhitelist(), () -> {
                        try {
                            mLock.lock();
                            // If lock() is interrupted, the catch skips the back navigation.
                            main.runLater(this::dispatchBackButtonClick);
                        } catch (InterruptedException e) {
                            // ignore
                        }
                    });
                    mAdapter.registerDataSetObserver(new DataSetObserver() {
                        @Override
                        public void onInvalidated() {
                            // Fired by the load-more row's click; it rebuilds the data and a new
                            // adapter, and each adapter gets its own observer.
                            fillWithDesignViews();

                        }
                    });

                    main.runLater(() -> {

                        // The old layout state is saved before the adapter swap so a reload keeps
                        // the scroll position.
                        Parcelable listState = null;
                        if(mList.getLayoutManager() != null) {
                            listState = mList.getLayoutManager().onSaveInstanceState();
                        }

                        // The BaseAdapter is wrapped in RecyclerViewAdapter to serve the
                        // RecyclerView.
                        mList.setAdapter(new RecyclerViewAdapter<>(mAdapter));

                        if (listState != null) {
                            // Copied into an effectively final local so the lambda can capture it.
                            // The restore is posted again so it runs in a later task than
                            // setAdapter.
                            Parcelable listStateCopy = listState;
                            main.runLater(() -> mList.getLayoutManager().onRestoreInstanceState(listStateCopy));
                        }
                    });

                });
            } catch (Throwable e) {
                // Any failure that escapes the block is logged and the screen returns to the prior
                // state.
                Log.e(UIS_EventBoxAssistDesign.class, e);
                main.runLater(() -> UIS_EventBoxAssistDesign.this.goBackToPriorUIState());
            }


        });
    }

    /**
     * Fetches the designs; blocking and may throw.
     */
    private EventBoxStyleDownloader.DesignElement[] getDesigns(Context context,
                                                               final List<String> whitelist) throws Exception {
        // The article is looked up by mArticleId, and the given whitelist, possibly null, is
        // passed on as is.
        final CWResourcesFactory cweResources = AbsApplicationCewe.getCeweResources(getContext());
        final EventBoxStyleDownloader.DesignElement[] designs = EventBoxStyle.getList(context,
                DLCManagerFactory.createCWClient(getContext().getApplicationContext()),
                cweResources.getArticleProvider().getArticleById(mArticleId).getType(), whitelist);
        return designs;
    }


    private void onClickedNext() {
        // Builds the next state's arguments during the forward transition, using createBundle's
        // keys plus the chosen design id.
        UIStates.setGoing(UIStates.UIDirection.Forward, UIController.getInstance(getContext()), () -> {
            Bundle args = new Bundle();
            args.putInt("state_article_id", mArticleId);
            args.putSerializable("state_selection_first", mPhotos.getFirst());
            args.putSerializable("state_selection_second", mPhotos.getSecond());
            EventBoxStyleDownloader.DesignElement d = mChosenDesignId != null ? mChosenDesignId.getValue() : null;
            // Null when nothing is chosen or when the null entry at index 0 is chosen.
            args.putString("state_design", d != null ? d.designElementId : null);

            return AbsParcelableArgsUISKt.withArgs(new UIS_EventBoxOverview(UIController.getInstance(getContext())), args);
        });
    }

    private void onClickChangeFrontpicture() {
        // The first photo is the cover passed to every tile, so after swapping the pair the list
        // is reloaded to show the new cover.
        mPhotos = new Pair<>(mPhotos.getSecond(), mPhotos.getFirst());
        fillWithDesignViews();
    }

    @Override
    public boolean dispatchBackButtonClick() {
        // Returning true marks the back press as handled.
        goBackToPriorUIState();
        return true;
    }

    public List<String> getWhitelist() {
        try {
            List<ArticleCategory> cats = UtilArticles.getArticleProvider(getContext()).getArticleCategories(mArticleId);
            // The Valentine's category is checked first, so an article in both categories gets
            // that whitelist.
            if (cats.contains(ArticleCategory.EventBoxValentinesDay)) {
                final String[] whitelist = getContext().getResources().getStringArray(R.array.eventbox_valentine_style_whitelist);
                return Arrays.asList(whitelist);
            }

            if (cats.contains(ArticleCategory.EventBoxEaster)) {
                final String[] whitelist = getContext().getResources().getStringArray(R.array.eventbox_easter_style_whitelist);
                return Arrays.asList(whitelist);
            }

            // No matching category, or an EntityNotFoundException from the lookup, gives an empty
            // list, which makes the adapter flag every non-null design.
            return new ArrayList<>();
        } catch (EntityNotFoundException e) {
            // ignore
        }
        return new ArrayList<>();
    }
}
