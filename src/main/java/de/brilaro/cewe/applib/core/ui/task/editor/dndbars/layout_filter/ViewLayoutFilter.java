/*
 * An Android view that lets the user pick a design style and a photos-per-page count to filter
 * layouts, and passes each choice to an OnSelection callback on a background thread. The
 * constructor inflates the child views and then signals mLoaded, and the accessors and setup
 * methods wait on that signal before touching a view. setup fills the style spinner from a
 * LayoutFilterDataProvider. updatePhotocounts then loads the layout filters for the selected style
 * on a forked thread, caches them per option, and rebuilds the count spinner on the main looper.
 * Spinner and radio-button events go through dispatchSelection or setUseCountSpinner into
 * callSelector, where each new selector thread first stops the previous one.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterLayouts;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.log.Log;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Its only content is one inflated child, which addView attaches through a main-looper post, so
 * the child appears only after that post has run.
 */
public class ViewLayoutFilter extends FrameLayout {

    protected ViewGroup mMainLayout;
    protected ViewGroup mStyleFrame;
    protected ViewGroup mStyleContent;
    protected ProgressBar mStyleProgress;
    protected AppCompatSpinner mStyleSpinner;
    protected ViewGroup mPhotoCountFrame;
    protected ViewGroup mPhotoCountContent;
    protected ProgressBar mPhotoCountProgress;
    protected AppCompatSpinner mPhotoCountSpinner;
    protected LayoutProvider mLayoutProvider;
    protected List<LayoutProvider.Filter> mBaseFilters;
    protected ViewGroup mImageCountEnableGroup;
    protected RadioButton mUseMatchingCountSwitch;
    protected View mUseMatchingCountSwitchLabel;
    protected RadioButton mUseCountSpinnerSwitch;
    protected View mUseCountSpinnerSwitchLabel;
    /**
     * Supplies the options, base filters, info text and special photo counts. It must be set
     * before a photocount update runs, because the updater thread calls it directly.
     */
    protected LayoutFilterDataProvider mLayoutFilterDataProvider;
    protected TextView mInfoText;

    /**
     * Called on a forked thread, not on the main thread. The option is null when no style is
     * selected. The count is -1 in matching-count mode and -2 when the count spinner has nothing
     * selected.
     */
    public interface OnSelection {
        void onSelection(FilterOption option, int photocount);
    }

    protected OnSelection mOnSelection;

    /**
     * Holds every selector thread and photocount updater thread forked by this view, so that
     * finalize can interrupt them all at once.
     */
    protected ThreadGroup mThreads = new ThreadGroup(getClass().getName());

    /**
     * Synchronized so that two concurrent calls cannot both read the same old thread. The new
     * thread kills the previous selector before it calls mOnSelection, so only the latest
     * selection reaches the callback. Each call gives the callback a fresh thread, and an
     * interrupt is swallowed without notice.
     */
    public synchronized void callSelector(FilterOption option, int photocount) {
        final Thread old = mSelector;
        mSelector = Forked.forkInto(mThreads, () -> {
            try {
                Interrupt.killThread(old);
                mOnSelection.onSelection(option, photocount);
            } catch (InterruptedException ie) {
            }
        });
    }

    /**
     * The most recent selector thread. Only callSelector reads and writes it, under the instance
     * lock.
     */
    Thread mSelector;

    /**
     * Signalled once, after the constructor has assigned every view field. A method that awaits it
     * can safely dereference those fields.
     */
    protected final SimpleCondition mLoaded = new SimpleCondition();
    protected SpinnerAdapterDesignStyles mStylesAdapter;
    protected SpinnerAdapterPhotocounts mPhotocountAdapter;
    /**
     * Maps an option to its loaded layout filters. A null value means the filters are not loaded
     * yet. Keys are ordered by identity hash code instead of by equals, so lookups compare options
     * by their identity hash.
     */
    protected final Map<FilterOption, LayoutProvider.LayoutFilterRef> mReferenceCache = new TreeMap<>(
            new Comparator<FilterOption>() {
                @Override
                public int compare(FilterOption o1, FilterOption o2) {
                    // Subtracts in long because int subtraction can overflow. For example, hashes
                    // 2000000000 and -2000000000 give 4000000000 here, so the result is 1, whereas
                    // an int subtraction would wrap to a negative value.
                    final long comp = ((long) System.identityHashCode(o1)) - System.identityHashCode(o2);
                    if (comp < 0L)
                        return -1;
                    if (comp > 0L)
                        return 1;
                    return 0;
                }
            });

    /**
     * The running count loader. updatePhotocounts interrupts it before it forks a replacement.
     */
    protected Thread mPhotocountUpdater;

    public ViewLayoutFilter(Context context) {
        super(context);
        try {
            // All view lookups and listener wiring happen inside this block. The signal at its end
            // releases the waiting methods only after every field is assigned.
            main.ran(() -> {
                mMainLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.view_layout_filter, null);
                mInfoText = mMainLayout.findViewById(R.id.view_layout_filter_info_text);
                mImageCountEnableGroup = mMainLayout.findViewById(R.id.view_layout_filter_image_count_enable_group);
                mUseMatchingCountSwitch = mMainLayout.findViewById(R.id.view_layout_filter_use_matching_count);
                mUseMatchingCountSwitchLabel = mMainLayout.findViewById(R.id.view_layout_filter_use_matching_count_label);
                mUseCountSpinnerSwitch = mMainLayout.findViewById(R.id.view_layout_filter_use_count_spinner);
                mUseCountSpinnerSwitchLabel = mMainLayout.findViewById(R.id.view_layout_filter_use_count_spinner_label);
                mStyleFrame = mMainLayout.findViewById(R.id.view_layout_filter_style_frame);
                mStyleContent = mMainLayout.findViewById(R.id.view_layout_filter_style_content);
                mStyleProgress = mMainLayout.findViewById(R.id.view_layout_filter_style_progress);
                mStyleSpinner = mMainLayout.findViewById(R.id.view_layout_filter_style);
                mPhotoCountFrame = mMainLayout.findViewById(R.id.view_layout_filter_photocount_frame);
                mPhotoCountContent = mMainLayout.findViewById(R.id.view_layout_filter_photocount_content);
                mPhotoCountProgress = mMainLayout.findViewById(R.id.view_layout_filter_photocount_progress);
                mPhotoCountSpinner = mMainLayout.findViewById(R.id.view_layout_filter_photocount);

                mUseCountSpinnerSwitch.setOnClickListener(this::onCountEnableClicked);
                mUseCountSpinnerSwitchLabel.setOnClickListener(this::onCountEnableClicked);
                mUseMatchingCountSwitch.setOnClickListener(this::onCountEnableClicked);
                mUseMatchingCountSwitchLabel.setOnClickListener(this::onCountEnableClicked);

                mStyleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        onStyleSelected(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                mPhotoCountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        onPhotoCountSelected(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });


                // Attaching the inflated layout is queued on the main looper. The child may
                // therefore become visible after mLoaded has already been signalled.
                new Handler(Looper.getMainLooper()).post(() -> {
                    addView(mMainLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                });

                mLoaded.signal();
            });
        } catch (InterruptedException ie) {
        }
    }

    /**
     * A null text hides the info view with GONE, so it takes no layout space. Any other text shows
     * it.
     */
    public void setInfoText(String text) throws InterruptedException {
        mLoaded.await();
        main.ran(() -> {
            if (text != null) {
                mInfoText.setVisibility(VISIBLE);
                mInfoText.setText(text);
            } else {
                mInfoText.setVisibility(GONE);
                mInfoText.setText(null);
            }
        });
    }

    /**
     * These getters block the caller until inflation has finished, so they should not be called on
     * a thread that the inflation itself waits for.
     */
    public ViewGroup getStyleFrame() throws InterruptedException {
        mLoaded.await();
        return mStyleFrame;
    }


    public Spinner getStyleSpinner() throws InterruptedException {
        mLoaded.await();
        return mStyleSpinner;
    }


    public ViewGroup getPhotoCountFrame() throws InterruptedException {
        mLoaded.await();
        return mPhotoCountFrame;
    }


    public Spinner getPhotoCount() throws InterruptedException {
        mLoaded.await();
        return mPhotoCountSpinner;
    }

    /**
     * Changes the view's visibility directly, without posting, so the caller must already be on
     * the main thread.
     */
    public void showStyleFrame(boolean visible) throws InterruptedException {
        mLoaded.await();
        if (visible)
            mStyleFrame.setVisibility(VISIBLE);
        else
            mStyleFrame.setVisibility(GONE);
    }

    /**
     * Stores the provider before waiting, because the protected setup reads its info string. Both
     * spinners show progress indicators until their data arrives.
     */
    public void setup(LayoutFilterDataProvider layoutFilterDataProvider, int photoCountPreselect) throws InterruptedException {
        mLayoutFilterDataProvider = layoutFilterDataProvider;
        mLoaded.await();
        post(() -> {
            try {
                setStylesLoading(true);
                setPhotocountsLoading(true);
            } catch (InterruptedException ie) { /* at least should be on main thread */ }
        });
        List<FilterOption> options = layoutFilterDataProvider.getOptions();
        FilterOption preSelOpt = layoutFilterDataProvider.getPreSelectedOption(options);
        // -2 marks that no option is preselected, and indexOf returns -1 when the preselected
        // option is not in the list. Both values fail the later check for zero or more, so the
        // spinner keeps its default selection.
        int selectIndex = preSelOpt == null ? -2 : options.indexOf(preSelOpt);
        setup(layoutFilterDataProvider.getLayoutProvider(), layoutFilterDataProvider.createBaseFilter(), options, selectIndex, photoCountPreselect);
    }

    /**
     * Posts its UI work to the main looper in order. The style adapter is set before the count
     * mode is applied, so setUseCountSpinner and updatePhotocounts already see the new style
     * selection.
     */
    protected void setup(LayoutProvider layoutProvider, List<LayoutProvider.Filter> baseFilters,
                         List<FilterOption> preSelectOptions, int preSelectionPosition, int preSelectCount) throws InterruptedException {
        mLayoutProvider = layoutProvider;
        setBaseFilters(baseFilters);
        String info = mLayoutFilterDataProvider != null ? mLayoutFilterDataProvider.getDialogInfoString() : null;
        mLoaded.await();
        if (preSelectOptions != null) {
            for (FilterOption opt : preSelectOptions) {
                // Seeds every option with a null entry. The first lookup for each option then
                // finds null and loads its filters.
                mReferenceCache.put(opt, null);
            }
            mStylesAdapter = new SpinnerAdapterDesignStyles(preSelectOptions.toArray(new FilterOption[preSelectOptions.size()]));
            post(() -> {
                mStyleSpinner.setAdapter(mStylesAdapter);
                if (preSelectionPosition >= 0)
                    mStyleSpinner.setSelection(preSelectionPosition);

                try {
                    setInfoText(info);
                    setStylesLoading(false);
                    // The style frame is hidden even after styles have loaded. Callers can show it
                    // again with showStyleFrame(true).
                    showStyleFrame(false);
                } catch (InterruptedException ie) { /* at least should be on main thread */ }
            });
        } else {
            // With no options, the spinner gets a null adapter, and getSelectedFilterOption
            // returns null, so the counts are computed for all layouts.
            mStylesAdapter = null;
            post(() -> {
                try {
                    setInfoText(info);
                    mStyleSpinner.setAdapter(mStylesAdapter);
                    if (preSelectionPosition >= 0)
                        mStyleSpinner.setSelection(preSelectionPosition);
                    showStyleFrame(false);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            });
        }
        post(() -> {
            // A preselected count of -1 selects the matching-count radio. Any other value enables
            // the count spinner and becomes the target count for the new adapter.
            setUseCountSpinner(preSelectCount != -1);
            updatePhotocounts(preSelectCount);
        });
    }

    /**
     * Always queues on the main looper's handler, so the action runs even before this view is
     * attached to a window.
     */
    @Override
    public boolean post(Runnable action) {
        return new Handler(Looper.getMainLooper()).post(action);
    }

    public void setBaseFilters(List<LayoutProvider.Filter> baseFilters) {
        mBaseFilters = baseFilters;
    }

    public void setOnSelection(OnSelection onSelection) {
        mOnSelection = onSelection;
    }

    /**
     * INVISIBLE, unlike GONE, keeps the space of the hidden part, so the frame does not change
     * size while it loads.
     */
    protected void setStylesLoading(boolean loading) throws InterruptedException {
        mLoaded.await();
        if (loading) {
            mStyleContent.setVisibility(INVISIBLE);
            mStyleProgress.setVisibility(VISIBLE);
        } else {
            mStyleContent.setVisibility(VISIBLE);
            mStyleProgress.setVisibility(INVISIBLE);
        }
    }

    protected void setPhotocountsLoading(boolean loading) throws InterruptedException {
        mLoaded.await();
        if (loading) {
            mPhotoCountContent.setVisibility(INVISIBLE);
            mPhotoCountProgress.setVisibility(VISIBLE);
        } else {
            mPhotoCountContent.setVisibility(VISIBLE);
            mPhotoCountProgress.setVisibility(INVISIBLE);
        }
    }

    protected FilterOption getSelectedFilterOption() {
        int position = mStyleSpinner.getSelectedItemPosition();
        return mStylesAdapter != null && position >= 0 ? mStylesAdapter.getItem(position) : null;
    }

    /**
     * Returns -2 when there is no adapter or nothing is selected. This keeps it apart from -1,
     * which means matching count.
     */
    protected int getSelectedPhotocount() {
        int position = mPhotoCountSpinner.getSelectedItemPosition();
        return mPhotocountAdapter != null && position >= 0 ? mPhotocountAdapter.getCounts().get(position) : -2;
    }

    /**
     * A ready-made callback. For each selection it loads the layout filters of the chosen option
     * and publishes the option and count as a CurrentFilter.
     */
    public static class DefaultOnSelectionHandler implements OnSelection {

        public interface OnCurrentFilter {
            void onCurrentFilterSet(CurrentFilter currentFilter);
        }

        public interface CurrentFilter {
            FilterOption getOption();
            int getPhotoCount();
        }

        /**
         * Serves as the value holder and also as the monitor. Threads that wait on it are woken
         * whenever a new filter is set.
         */
        AtomicReference<CurrentFilter> mCurrentFilter = new AtomicReference<>();
        LayoutFilterDataProvider layoutFilterDataProvider;
        AdapterLayouts adapterLayouts;
        Thread updater;
        OnCurrentFilter mOnCurrentFilter;

        public DefaultOnSelectionHandler(LayoutFilterDataProvider layoutFilterDataProvider, AdapterLayouts adapterLayouts) {
            this.layoutFilterDataProvider = layoutFilterDataProvider;
            this.adapterLayouts = adapterLayouts;
        }

        boolean post(Runnable r) {
            return new Handler(Looper.getMainLooper()).post(r);
        }

        /**
         * Publishes the filter and calls notifyAll under the lock, then calls the listener outside
         * the lock. The listener therefore runs on the caller's thread, usually the updater
         * thread.
         */
        public void setCurrentFilter(CurrentFilter filter) {
            synchronized (mCurrentFilter) {
                mCurrentFilter.set(filter);
                mCurrentFilter.notifyAll();
            }
            if (mOnCurrentFilter != null)
                mOnCurrentFilter.onCurrentFilterSet(filter);
        }

        public void setOnCurrentFilter(OnCurrentFilter onCurrentFilter) {
            mOnCurrentFilter = onCurrentFilter;
        }

        @Override
        public synchronized void onSelection(FilterOption option, int photocount) {
            final Thread old = updater;
            // Interrupts the previous updater at once, and the new thread also kills it before it
            // starts loading. An earlier, slower selection therefore cannot overwrite a later one.
            if (old != null) {
                old.interrupt();
            }
            updater = Forked.fork(() -> {
                try {
                    Interrupt.killThread(old);
                    Interrupt.check();
                    // A null option passes null collections to loadLayoutFilters.
                    layoutFilterDataProvider.getLayoutProvider().loadLayoutFilters(option != null ? option.getLayoutCollections() : null);
                    List<LayoutProvider.Filter> baseFilters = layoutFilterDataProvider.createBaseFilter();
                    if (option != null) {
                        option.addAdditionalFilters(baseFilters);
                    }
                    // Captures the option and count of this selection. A later selection
                    // interrupts this thread, so a stale filter is never published after that
                    // thread has been killed.
                    setCurrentFilter(new CurrentFilter() {
                        @Override
                        public FilterOption getOption() {
                            return option;
                        }

                        @Override
                        public int getPhotoCount() {
                            return photocount;
                        }
                    });
                } catch (InterruptedException ie) {
                }
            });
        }
    }


    /**
     * Sets the radio pair so that exactly one of them is checked, and sends the current style with
     * the spinner's count or with -1 for matching count.
     */
    protected void setUseCountSpinner(boolean useSpinner) {
        if (useSpinner) {
            mPhotoCountSpinner.setEnabled(true);
            mUseCountSpinnerSwitch.setChecked(true);
            mUseMatchingCountSwitch.setChecked(false);
            callSelector(getSelectedFilterOption(), getSelectedPhotocount());
        } else {
            mPhotoCountSpinner.setEnabled(false);
            mUseCountSpinnerSwitch.setChecked(false);
            mUseMatchingCountSwitch.setChecked(true);
            callSelector(getSelectedFilterOption(), -1);
        }
    }

    /**
     * Both the radio buttons and their labels route here. Any click source other than the spinner
     * radio or its label selects matching count.
     */
    protected void onCountEnableClicked(View v) {
        setUseCountSpinner(v == mUseCountSpinnerSwitch || v == mUseCountSpinnerSwitchLabel);
    }

    /**
     * Recomputes the counts for the new style and passes the current count as a fallback, so the
     * new adapter selects the closest count that still fits.
     */
    protected void onStyleSelected(int position) {
        updatePhotocounts(getSelectedPhotocount());
        dispatchSelection(position, mPhotoCountSpinner.getSelectedItemPosition());
    }

    protected void onPhotoCountSelected(int position) {
        dispatchSelection(mStyleSpinner.getSelectedItemPosition(), position);
    }

    /**
     * Sends -1 as the count whenever the count spinner mode is off, even if the spinner still has
     * a selection.
     */
    protected synchronized void dispatchSelection(int style, int photocount) {
        if (mOnSelection == null)
            return;
        callSelector(
                mStylesAdapter != null && style >= 0 ? mStylesAdapter.getItem(style) : null,
                mPhotocountAdapter != null && photocount >= 0 && mUseCountSpinnerSwitch.isChecked() ? mPhotocountAdapter.getCounts().get(photocount) : -1
        );
    }


    /**
     * Interrupts the previous loader at once. The option and count are read here on the calling
     * thread, because spinner state should only be read on the main thread.
     */
    protected synchronized void updatePhotocounts(int preSelectCount) {
        final Thread previous = mPhotocountUpdater;
        if (previous != null)
            previous.interrupt();
        FilterOption selectedFilterOption = this.mStylesAdapter != null && this.mStyleSpinner.getSelectedItemPosition() >= 0 ? this.mStylesAdapter.getItem(this.mStyleSpinner.getSelectedItemPosition()) : null;
        // The caller's preselected count is used only when no count adapter exists yet or nothing
        // is selected.
        int selectedPhotocount = this.mPhotocountAdapter != null && this.mPhotoCountSpinner.getSelectedItemPosition() >= 0 ? this.mPhotocountAdapter.getCounts().get(this.mPhotoCountSpinner.getSelectedItemPosition()) : preSelectCount;
        post(() -> {
            try {
                setPhotocountsLoading(true);
            } catch (InterruptedException ie) { /* at least should be on main thread */ }
        });
        mPhotocountUpdater = Forked.forkInto(mThreads, new Runnable() {
            private final FilterOption catchOption = selectedFilterOption;
            private final int catchCount = selectedPhotocount;

            @Override
            public void run() {
                try {
                    Interrupt.killThread(previous);

                /* try to retrieve the applicable filters (cached) */
                    LayoutProvider.LayoutFilterRef filter;
                    // Uses the cache when possible. Two threads can both miss for the same option
                    // and load it twice, and the later put wins.
                    if (catchOption != null) {
                        synchronized (mReferenceCache) {
                            filter = mReferenceCache.get(catchOption);
                        }
                        if (filter == null) {
                            filter = mLayoutProvider.loadLayoutFilters(catchOption.getLayoutCollections());
                            synchronized (mReferenceCache) {
                                mReferenceCache.put(catchOption, filter);
                            }
                        }
                    } else {
                        // With no style selected, filters are loaded for all layouts and are not
                        // cached.
                        filter = mLayoutProvider.loadLayoutFilters();
                    }
                    // Stops here if a newer update has interrupted this one, before any work on
                    // the counts.
                    Interrupt.check();

                    List<Integer> counts;
                    try {
                        counts = mLayoutProvider.getLayoutPhotosPerPageCombinations(
                                mBaseFilters, filter
                        );
                        int idx;
                        // remove(int) removes by position, so this drops only the first 0 entry,
                        // not every 0 in the list.
                        if ((idx = counts.indexOf(0)) >= 0)
                            counts.remove(idx);
                        // The provider may add extra counts for the captured option. counts must
                        // therefore be a modifiable list.
                        mLayoutFilterDataProvider.addSpecialPhotocounts(catchOption, counts);
                    } catch (EntityNotFoundException enfe) {
                        // An exception caused by an interrupt means a newer update owns the
                        // spinner, so the progress indicator is left to that update.
                        if (Interrupt.traceContainsInterrupt(enfe))
                            return; // treat it as expected
                        Log.e(ViewLayoutFilter.this.getClass(), enfe);
                        post(() -> {
                            try {
                                setPhotocountsLoading(false);
                            } catch (InterruptedException ie) { /* at least should be on main thread */ }
                        });
                        return;
                    }
                    Interrupt.check();
                    /* do nothing we already have these counts */
                    if (mPhotocountAdapter != null && mPhotocountAdapter.getCounts().equals(counts)) {
                        /* do nothing */
                    } else {
                        // Keeps the existing adapter when the counts are unchanged, so the user's
                        // selection is not reset. Otherwise it picks the last index whose count
                        // does not exceed catchCount. Since the loop stops at the first larger
                        // count, it assumes the counts are in ascending order.
                        int mostAdequateCount = 0;
                        // Example: counts [1,2,4,6] with catchCount 5 give index 2, which is 4,
                        // because 6 stops the loop. A catchCount of -1 or -2 keeps index 0.
                        for (int i = 0; i < counts.size() && counts.get(i) <= catchCount; i++) {
                            mostAdequateCount = i;
                        }
                        final SpinnerAdapterPhotocounts newAdapter = new SpinnerAdapterPhotocounts(getContext(), counts);
                        int finalMostAdequateCount = mostAdequateCount;
                        // The adapter field and the spinner are replaced together on the main
                        // thread, so getSelectedPhotocount never pairs a new adapter with an old
                        // position.
                        post(() -> {
                            mPhotocountAdapter = newAdapter;
                            mPhotoCountSpinner.setAdapter(newAdapter);
                            mPhotoCountSpinner.setSelection(finalMostAdequateCount);
                        });
                    }
                    post(() -> {
                        try {
                            setPhotocountsLoading(false);
                        } catch (InterruptedException ie) { /* at least should be on main thread */ }
                    });
                } catch (InterruptedException ie) {
                }

            }
        });

    }

    /**
     * Keeps interrupting the group until none of its threads is active, waiting 20 ms between
     * rounds so that they can finish.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            synchronized (mThreads) {
                // activeCount is an estimate, so the loop checks again after each wait.
                while (mThreads.activeCount() > 0) {
                    mThreads.interrupt();
                    mThreads.wait(20);
                }
            }
        } finally {
            super.finalize();
        }
    }

}
