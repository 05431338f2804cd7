package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.maic.service.MaicService;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.startscreen.UtilStartscreenNew;
import de.brilaro.cewe.applib.core.ui.views.IActionBarConfigurable;
import de.brilaro.cewe.applib.core.ui.views.StartscreenTilesRow;
import de.brilaro.cewe.applib.core.utils.UtilAnimation;
import de.brilaro.cewe.applib.core.utils.UtilOrientation;
import de.brilaro.cewe.applib.core.utils.ViewThreads;
import de.brilaro.cewe.applib.core.utils.VisibilityChecker;
import de.brilaro.cewe.applib_book.utils.UtilPhotobook;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.IAsyncLoader;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilActionbar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook.SelectionStatePhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.tap_tap_wow.ViewTapTapWow;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.scrollstuff.SnapLines;
import de.brilaro.core.concurrent.SimpleCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * The Startscreen is built up using Tiles ({@link #getTileViewsOnContent()}) and optionally a Teaser ({@link #initTeaserView(IParentScrollController)})
 * and a Footer ({@link #initFooterView()}).
 */
public class ViewSelStateChoicePage extends AbsViewSelState<ISelectionState> implements IActionBarConfigurable {

    private ViewChoicePageLayout mContent;
    private List<ISelectionState> mStates;
    /**
     * Signaled the first time the page becomes visible. Tile creation waits for it, and nothing
     * shown here clears it again.
     */
    private SimpleCondition mVisible = new SimpleCondition();
    private boolean mHasDecorViews = false;
    protected ViewThreads mThreads = new ViewThreads(this);
    protected StartscreenTilesRow mLastRow = null;
    protected List<View> mAddedTiles = new ArrayList<View>();

    /**
     * Checking continues only until the first visible report. Reports of becoming invisible are
     * ignored.
     */
    VisibilityChecker mChecker = new VisibilityChecker(this) {
        @Override
        protected boolean runVisibilityCheck() {
            return !mVisible.isSignaled();
        }

        @Override
        protected void onVisibilityChanged(boolean b) {
            if (b) {
                mVisible.signal();
            }
        }
    };

    /**
     * A scrollPos of 0 means the saved position for this page is restored, if there is one.
     */
    public ViewSelStateChoicePage(ViewContext viewContext, ISelectionState selectionState, final int scrollPos) {
        super(viewContext, selectionState);
        init(scrollPos);
    }

    private void init(int scrollPos) {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        mContent = new ViewChoicePageLayout(getContext());
        this.setBackground(getContext().getResources().getDrawable(R.drawable.default_structured_background));
        addView(mContent);

        // The steps below run off the UI thread, in this order: teaser, wait for visibility, tiles
        // and footer, preload, then restore the scroll position and install snap lines.
        mThreads.switchThreadIgnoreInterrupt(() -> {

            // The result only decides whether inset padding is applied when there is no teaser.
            boolean wasTablet = addDecorViews(); // decor views introduce padding and other content, so the scroll position gets an offset
            int loadedScrollPos = scrollPos;
            // This key must be built exactly as in saveScrollPos(int), or the saved position is
            // never found.
            if (loadedScrollPos == 0) { // only if we have not specified a special position, we load the saved one
                loadedScrollPos = UtilStartscreenNew.loadLastStartScreenScrollPos(getContext(), getClass().getSimpleName() + getState().getClass().getSimpleName() + getState().getPageTitle(getViewContext()));
            }
            // This hides the jump from the top to the restored position. The view becomes visible
            // again once the scroll is done.
            if (loadedScrollPos != 0) {
                // set invisible until scrolled to the current position
                main.runNow(() -> setVisibility(View.INVISIBLE));
            }
            // The teaser loads at maximum priority. getTileViewsOnContent() later drops this
            // thread to minimum priority for the tiles.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            final View teaserView = initTeaserView(mContent);
            boolean hasTeaser = teaserView != null;
            final boolean hasTeaserCopy = hasTeaser;
            if (hasTeaser) { // add the teaser right away
                // This blocks until the content layout is ready, so the teaser can be added to it.
                mContent.isLoaded();
                if (teaserView instanceof IAsyncLoader) {
                    ((IAsyncLoader) teaserView).isLoaded(); // we want to make sure this is preloaded
                }

                // The view is changed from this background thread, so the add is posted to the UI
                // thread.
                post(() -> {
                    mContent.addViewToContent(teaserView, new ViewGroup.LayoutParams(-1, -1));
                    requestLayout();
                });
            }

            // Tiles are created only after the page is first shown. Until then, only the teaser is
            // on screen.
            mVisible.await();
            mContent.setWaiting(true);
            final List<View> tiles = initTileViewsOnContent();

            // The footer is added like a tile. In landscape it fills the next free half of a row.
            View footer = UIController.syncViewInit(this::initFooterView);
            if (footer != null) {
                addTileViewsToContent(footer);
            }

            mContent.setWaiting(false);

            final DisclaimerConfig disclaimerCfg = getDisclaimerConfig();

            main.runLater(() -> {
                // With a teaser and tiles, the content is at least twice the teaser's height, for
                // example 900 px becomes 1800 px, so the snap below the teaser has room to land.
                if (hasTeaserCopy && tiles.size() > 0) {
                    mContent.setMinimumHeight(teaserView.getMeasuredHeight() * 2);
                }

                mContent.setDisclaimerConfig(disclaimerCfg, teaserView != null);
            });

            // Inset padding is applied only without a teaser, and only when decor views exist or
            // the device is in landscape.
            if (!hasTeaser && (wasTablet || UtilOrientation.isDeviceInLandscapeMode(getContext()))) {
                mContent.applyTilesContentInsetPadding();
            }

            //get sure the images at least got loaded
            for (final View v : tiles) {
                // This blocks until each async tile has loaded, so the layout is complete before
                // the saved position is restored.
                if (v instanceof IAsyncLoader) {
                    ((IAsyncLoader) v).isLoaded();
                }
            }

            final int scrollPosCopy = loadedScrollPos;
            // The scroll is nested one main-loop turn later than the layout request, so it runs
            // against the relaid content.
            main.runLater(() -> {
                ViewSelStateChoicePage.this.requestLayout();
                ViewSelStateChoicePage.this.invalidate();

                main.runLater(() -> {
                    if (scrollPosCopy != 0) {

                        ViewTapTapWow tttw = null;

                        // Only the first tap-tap-wow tile is considered.
                        for (View v : mAddedTiles) {
                            if (v instanceof ViewTapTapWow) {
                                tttw = (ViewTapTapWow) v;
                                break;
                            }
                        }
                        // Scrolling before this tile knows its size would land at the wrong
                        // offset.
                        if (tttw != null) {
                            // scroll only after the size of the tap tap wow tile is known
                            tttw.onSizeKnown(() -> {
                                main.runLater(() -> {
                                    mContent.scrollToPosition(0, scrollPosCopy, false);
                                    setVisibility(View.VISIBLE);
                                    UtilAnimation.animateAppearance(ViewSelStateChoicePage.this);
                                });
                            });
                        }
                        else {
                            main.runLater(() -> {
                                mContent.scrollToPosition(0, scrollPosCopy, false);
                                setVisibility(View.VISIBLE);
                                UtilAnimation.animateAppearance(ViewSelStateChoicePage.this);
                            });
                        }
                    }
                    else {
                        // With no position to restore, the page is shown at the top without the
                        // appearance animation.
                        setVisibility(View.VISIBLE);
                    }

                    final DisplayMetrics metrics = new DisplayMetrics();
                    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    wm.getDefaultDisplay().getMetrics(metrics);
                    // Snap lines exist only with a teaser. Content snaps either to 0 (teaser
                    // shown) or to the content's measured height (teaser scrolled away).
                    if (hasTeaserCopy) {
                        main.runLater(() -> {
                                    mContent.setSnapLines(new SnapLines.SnapLineProvider() {
                                        @Override
                                        public int getNearestSnapLinePosition(int scrollPos, int velocity) {
                                            // Example with a measured height of 1600 and divider
                                            // 8: a downward fling from 200 or more snaps to 1600.
                                            // An upward fling snaps to 0 unless the position is at
                                            // least 1400.
                                            int divider = 8;
                                            int divider_1 = divider - 1;

                                            if (velocity > 0) {// we flung downwards
                                                if (scrollPos < mContent.getMeasuredHeight() / divider) {
                                                    return 0;
                                                }
                                                else {
                                                    return mContent.getMeasuredHeight();
                                                }
                                            }
                                            else { // we flung upwards
                                                if (scrollPos < mContent.getMeasuredHeight() * divider_1 / divider) {
                                                    return 0;
                                                }
                                                else {
                                                    return mContent.getMeasuredHeight();
                                                }
                                            }

                                        }

                                        @Override
                                        public void getNearestSnapLineGravity(int scrollPos, int velocity, int[] yDeltas) {
                                            int divider = 8;
                                            // Both deltas are eight screen heights, for example
                                            // 1920 px gives 15360.
                                            yDeltas[0] = yDeltas[1] = metrics.heightPixels * divider;
                                        }

                                        @Override
                                        public void getNearestSnapLineRanges(int scrollPos, int velocity, int[] yRanges) {
                                            int divider = 8;
                                            int divider_1 = divider - 1;
                                            // With a height of 1600: flinging down below 200 gives
                                            // {200, 200}, otherwise {1400, 0}. Flinging up below
                                            // 1400 gives {1400, 1400}, otherwise {200, 0}.
                                            if (velocity > 0) {// we flung downwards
                                                if (scrollPos < mContent.getMeasuredHeight() / divider) {
                                                    yRanges[0] = yRanges[1] = mContent.getMeasuredHeight() / divider;
                                                }
                                                else {
                                                    yRanges[0] = mContent.getMeasuredHeight() * divider_1 / divider;
                                                    yRanges[1] = 0;
                                                }
                                            }
                                            else { // we flung upwards
                                                if (scrollPos < mContent.getMeasuredHeight() * divider_1 / divider) {
                                                    yRanges[0] = yRanges[1] = mContent.getMeasuredHeight() * divider_1 / divider;
                                                }
                                                else {
                                                    yRanges[0] = mContent.getMeasuredHeight() / divider;
                                                    yRanges[1] = 0;
                                                }
                                            }
                                        }
                                    });
                                }
                        );
                    }
                });
            });


        });
    }

    /**
     * The first tile, or the first row in two-per-row mode, has no top margin. Tiles tagged
     * startscreen_choice_page_no_top_margin also skip it. Side margins apply in landscape only.
     */
    protected ViewGroup.MarginLayoutParams getTileLayoutParams(View tile, boolean first) {
        ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (UtilOrientation.isDeviceInLandscapeMode(getContext())) {
            mlp.leftMargin = mlp.rightMargin = getResources().getDimensionPixelSize(R.dimen.tile_marginHorizontal);
        }
        if (!first && tile.getTag(R.id.startscreen_choice_page_no_top_margin) == null) {
            mlp.topMargin = getResources().getDimensionPixelSize(R.dimen.tile_marginVertical);
        }
        return mlp;
    }

    /**
     * Add your own tiles to the content of the choice page. The views will be added in the order given. In landscape
     * mode the tiles are arranged two per row.
     *
     * @param tiles the tiles you want to be added to the page
     * @throws InterruptedException
     */
    protected void addTileViewsToContent(final View... tiles) throws InterruptedException {
        // "Tablet" here means landscape orientation only.
        boolean isTablet = UtilOrientation.isDeviceInLandscapeMode(getContext());
        addTileViewsToContent(isTablet, tiles);
    }

    /**
     * Add your own tiles to the content of the choice page. The views will be added in the order given. In tablet
     * mode the tiles are arranged two per row.
     *
     * @param tiles the tiles you want to be added to the page
     * @throws InterruptedException
     */
    protected void addTileViewsToContent(final boolean tablet, final View... tiles) throws InterruptedException {
        final ViewChoicePageLayout content = getContent();

        // All view changes are collected first and then applied together in one main.run, since
        // this method is called from a background thread.
        final List<Runnable> runnables = new ArrayList<>(64);
        for (final View tile : tiles) {
            if (tablet) {
                // Pairing and margins depend on mAddedTiles, which counts tiles across all calls.
                // A later call, such as the footer's, continues the current row.
                final ViewGroup.MarginLayoutParams tableLp = getTileLayoutParams(tile, mAddedTiles.size() < 2);
                // An even count starts a new row. The left tile keeps half the right margin and
                // gets no left margin. The right tile mirrors this, so 16 px margins leave a 16 px
                // gap between the two.
                if (mAddedTiles.size() % 2 == 0) {
                    mLastRow = new StartscreenTilesRow(getContext());
                    tableLp.rightMargin = tableLp.rightMargin / 2;
                    tableLp.leftMargin = 0;
                    mLastRow.setLeftSide(tile, tableLp);
                    final StartscreenTilesRow row = mLastRow;
                    // The row is added to the content when its left tile is queued. The right tile
                    // is attached later to the same row.
                    runnables.add(() -> content.addViewToContent(row, new ViewGroup.LayoutParams(-1, -2)));

                }
                else {
                    tableLp.leftMargin = tableLp.leftMargin / 2;
                    tableLp.rightMargin = 0;
                    final StartscreenTilesRow row = mLastRow;
                    runnables.add(() -> row.setRightSide(tile, tableLp));
                }
            }
            else {
                final ViewGroup.LayoutParams lp = getTileLayoutParams(tile, mAddedTiles.isEmpty());
                runnables.add(() -> {
                    content.addViewToContent(tile, lp);
                    UtilAnimation.animateAppearance(tile);
                });
            }
            // Counted when queued, not when added, so the pairing of the next tile is already
            // correct.
            mAddedTiles.add(tile);
        }

        main.run(() -> {
            for (Runnable runnable : runnables) {
                runnable.run();
            }
        });

    }

    /**
     * Get the view of each tile of this choice page. By default it iterates over {@link #getStates()} and uses the
     * {@link #initTileView(ISelectionState)} result.
     * <p>
     * This method can be called in non UI threads.
     *
     * @return the views of each tile
     * @throws InterruptedException
     */
    protected List<View> getTileViewsOnContent() throws InterruptedException {

        // The lowered priority stays on the calling thread after this method returns.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        final boolean enabled = MaicService.isMaicEnabled(getContext());
        final boolean hasArticle = getViewContext().getArticleProvider().hasArticle(UtilPhotobook.getDefaultPhotobookArticleId(getContext()));
        final List<View> result = new ArrayList<>();
        for (final ISelectionState state : getStates()) {
            final View tileView = initTileView(state);
            // The state tag lets onApplyState() find this tile and focus it.
            tileView.setTag(state);
            result.add(tileView);
            // A tap-tap-wow tile follows each photobook tile when MAIC is enabled and the default
            // photobook article exists. MAIC must also either not have clustered yet or have top
            // events.
            if (enabled && hasArticle && state instanceof SelectionStatePhotobook && (!MaicService.getInstance(getContext()).didCluster() || (MaicService.getInstance(getContext()).hasTopEvents()))) {
                main.ran(() -> {
                    ViewTapTapWow tapTapWow = new ViewTapTapWow(getContext());
                    // In portrait the tile sits directly under the photobook tile, with no top
                    // margin.
                    if (!UtilOrientation.isDeviceInLandscapeMode(getContext())) {
                        tapTapWow.setTag(R.id.startscreen_choice_page_no_top_margin, true);
                    }
                    result.add(tapTapWow);
                });
            }

        }
        return result;

    }

    /**
     * Uses {@link #getTileViewsOnContent()} to retrieve the tile views and adds them to the content.
     *
     * @return the added views. They may not be loaded yet, you have to take care of that yourself
     * @throws InterruptedException
     */
    protected List<View> initTileViewsOnContent() throws InterruptedException {

        final List<View> views = getTileViewsOnContent();

        addTileViewsToContent(views.toArray(new View[0]));

        return views;
    }

    /**
     * The footer created for the view. Return null to have no footer. This may introduce a loading
     * time, so this method is only called during initialization.
     *
     * @return the new Footer view or null
     */
    protected View initFooterView() {
        return getState().createFooter(getViewContext());
    }

    /**
     * Retrieve the Disclaimer Info (if there are any) for the current state.
     */
    protected DisclaimerConfig getDisclaimerConfig() {
        return getState().getDisclaimerConfig(getViewContext());
    }

    /**
     * The teaser view created for the view. This is optional. Return null to have no header. This may introduce a loading
     * time, so this method is only called during initialization.
     * <p>
     * This method can be called in non UI threads.
     *
     * @param scrollController a scroller, that can control this scrollview, in case the teaser wants to add 'Add your content'
     *                         stuff
     * @return the new Header view or null
     */
    protected View initTeaserView(final IParentScrollController scrollController) {
        return getState().createTeaser(getViewContext(), scrollController);
    }

    /**
     * The tile view, which, when clicked, will show the switchable/selectable choice view.
     * <p>
     * This method can be called in non UI threads.
     *
     * @return the new tile view
     */
    protected View initTileView(ISelectionState choice) {
        // Clicking a tile saves the current scroll position before the next state opens.
        return choice.createTileView(getViewContext(), () -> saveScrollPos());
    }

    public interface ListenerSwitchToNextState {
        void onSwitchToNextState();
    }

    /**
     * Registers a callback that is run once the content of this view is loaded.
     *
     * @param run the callback, which will only be called once as soon as the content of this view gets loaded
     */
    public void whenLoaded(final Runnable run) {
        mContent.whenLoaded(run);
    }

    public void saveScrollPos() {
        saveScrollPos(mContent.getContentScrollY());
    }

    protected void saveScrollPos(int pos) {
        UtilStartscreenNew.saveLastStartScreenScrollPos(getClass().getSimpleName() + getState().getClass().getSimpleName() + getState().getPageTitle(getViewContext()), pos);
    }

    /**
     * The layout holding the scrollable content, available once it is loaded.
     */
    public final ViewChoicePageLayout getContent() {
        // This blocks until the layout has loaded, so callers never see a half-initialised content
        // view.
        mContent.isLoaded(); // ensure consistent access and availability
        return mContent;
    }

    @Override
    protected void onApplyState() {
        super.onApplyState();
        View old = mContent.findViewWithTag(getState());
        if (old != null) {
            old.requestFocus();
        }
    }

    /**
     * The states of all tiles. Uses {@link #initStates()} to create them, if required.
     */
    public final List<ISelectionState> getStates() {
        // Created lazily without synchronization. If initStates() returns null, it is called again
        // on the next access.
        if (mStates == null) {
            mStates = initStates();
        }
        return mStates;
    }

    /**
     * Called by {@link #getStates()} when the internal field has to be initialized.
     */
    protected List<ISelectionState> initStates() {
        return getState().getChoices(getViewContext());
    }

    @Override
    public void setup() {
        removeAllViews();
        mAddedTiles.clear();
        mLastRow = null;
        // Rebuilds the page and restores the saved position. mVisible is already signaled by then,
        // so tiles do not wait for visibility again.
        init(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mChecker.onDetachedFromWindow();
    }

    @Override
    public boolean onClickBackButton() {
        // Going back resets the saved position, so the page opens at the top next time.
        saveScrollPos(0);
        return super.onClickBackButton();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mChecker.onAttachedToWindow();
    }

    @Override
    public void enterActionMode() {
        UtilActionbar.setMain(getViewContext(), true);
    }

    /**
     * Returning true adds the inset padding even in portrait, as long as there is no teaser.
     */
    public boolean addDecorViews() {
        return false;
    }


    @Override
    public void exitActionMode() {

    }

    public void onSelected() {

    }
}
