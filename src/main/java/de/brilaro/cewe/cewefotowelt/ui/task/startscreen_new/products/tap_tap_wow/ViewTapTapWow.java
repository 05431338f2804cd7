/*
 * Displays a start-screen tile that first shows three placeholder tiles, then replaces them with
 * up to three meaningful MAIC events or with a no-events layout. The constructor builds the
 * placeholder layout and hands init to UIController.asyncViewInitAtRuntime. init reads the events
 * from MaicService, builds the final layout through TapTapWowAdapter and swaps it in with
 * switchToView. setEventsAreLoading(false) signals mSizeKnown, and each onMeasure after that
 * signals mMeasuredWithKnownSize, which is the condition that callbacks queued through onSizeKnown
 * wait on.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.tap_tap_wow;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.maic.service.MaicService;
import de.brilaro.cewe.applib.core.maic.service.model.MaicEvent;
import de.brilaro.cewe.applib.core.maic.views.ViewMaicEvent;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.cewe.applib.core.utils.UtilOrientation;
import de.brilaro.cewe.applib_book.UIS_ChooseMaicAutogeneratorEvent;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.databinding.ViewTapTapWowBinding;
import de.brilaro.cewe.cewefotowelt.databinding.ViewTapTapWowDummyTileBinding;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.concurrent.TriggerCondition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows the three top events.
 */
public class ViewTapTapWow extends LoadingFrame {
    // stores the inflated layout for the final state
    View mMainLayout = null;

    /**
     * Signaled by setEventsAreLoading(false), once the tile has left its loading state and its
     * axis and aspect settings are final; onMeasure checks it.
     */
    private TriggerCondition mSizeKnown = new TriggerCondition();
    /**
     * Signaled from onMeasure only after mSizeKnown, so callbacks registered through onSizeKnown
     * wait for a measure pass that used the final size settings.
     */
    private TriggerCondition mMeasuredWithKnownSize = new TriggerCondition();

    public ViewTapTapWow(Context context) {
        this(context, null);
    }

    public ViewTapTapWow(
            Context context,
            AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewTapTapWow(
            Context context,
            AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // In landscape the tile is masked with the start-screen tile background; in portrait
        // setEventsAreLoading sets the mask to null.
        setUseChildBackgroundAsMask(false);
        if (UtilOrientation.isDeviceInLandscapeMode(context)) {
            setMask(getContext().getResources().getDrawable(R.drawable.startscreen_tile_background));
        }

        View layout = LayoutInflater.from(getContext()).inflate(R.layout.view_tap_tap_wow_loading, this, false);
        ViewGroup dummyLayout = layout.findViewById(R.id.dummyLayout);

        // Three dummy tiles match the three tiles the final layout always shows, so the
        // placeholder has the same layout as the result.
        for (int i = 0; i < 3; i++) {
            ViewTapTapWowDummyTileBinding tileBinding = ViewTapTapWowDummyTileBinding.inflate(LayoutInflater.from(getContext()), dummyLayout, false);
            ViewMaicEvent dummy = tileBinding.getRoot();
            dummy.setDummyState();
            dummyLayout.addView(dummy, dummy.getLayoutParams());

        }

        switchToView(layout, null);
        // Called with true so the orientation settings apply at once, but mSizeKnown stays
        // unsignaled until a later call with false.
        setEventsAreLoading(true);
        // The LayoutTransition animates children added to or removed from this frame.
        setLayoutTransition(new LayoutTransition());

        // init runs through UIController.asyncViewInitAtRuntime; inside it, the loading flag and
        // the click listener are set through main.runLater.
        UIController.asyncViewInitAtRuntime(this, this::init);

    }

    /**
     * If an InterruptedException ends the try block before a layout switch, the placeholders stay
     * visible and this method does not signal mSizeKnown.
     */
    private void init() {
        try {

            List<MaicEvent> events = Arrays.toList(MaicService.getInstance(getContext()).getEvents());
            // meaningful events first
            Collections.sort(events, (lhs, rhs) -> {
                final boolean lIsMeanngful = lhs.isMeaningful();
                final boolean rIsMeanngful = rhs.isMeaningful();
                // Negating both flags turns meaningful events into false, which Boolean.compare
                // puts first; the sort is stable, so [n1, m1, n2, m2] becomes [m1, m2, n1, n2].
                return Boolean.compare(!lIsMeanngful, !rIsMeanngful);
            });

            // After the sort, a non-meaningful first event means that no event is meaningful.
            if (events.size() == 0 || !events.get(0).isMeaningful()) {
                // no meaningful events: show the no-events layout
                final View notEnoughEvents = LayoutInflater.from(getContext()).inflate(R.layout.view_tap_tap_wow_no_events, this, false);
                main.runLater(() -> setEventsAreLoading(false));
                switchToView(notEnoughEvents, null);
                return;
            }

            ViewTapTapWowBinding binding = ViewTapTapWowBinding.inflate(LayoutInflater.from(getContext()), this, false);
            mMainLayout = binding.getRoot();

            // we always show 3 tiles. If less are available we fill with dummies, if more we stop at 3
            TapTapWowAdapter tapTapWowAdapter = new TapTapWowAdapter(events, 3);
            // add all adapter views directly into the image frame
            for (int i = 0; i < tapTapWowAdapter.getCount(); i++) {
                // getView gets a null convertView on each call, so every position inflates a fresh
                // tile, either a real event or a dummy.
                View view = tapTapWowAdapter.getView(i, null, binding.imageFrame);
                binding.imageFrame.addView(view);
            }

            // The posted block makes the whole tile move forward to
            // UIS_ChooseMaicAutogeneratorEvent on click, and it clears the loading flag, which
            // signals mSizeKnown.
            main.runLater(() -> {
                setOnClickListener(view -> {
                    UIStates.setGoing(UIStates.UIDirection.Forward, AbsApplicationCewe.getInstance(getContext()), () -> {
                        return new UIS_ChooseMaicAutogeneratorEvent(UIController.getInstance(getContext()));
                    });
                });
                setEventsAreLoading(false);

            });

            switchToView(binding.getRoot(), null);
        } catch (InterruptedException e) {
            // dont care
        }

    }

    /**
     * Applies the size rules for the current orientation and, when loading is false, signals
     * mSizeKnown; the constructor calls it with true and init calls it with false.
     */
    protected void setEventsAreLoading(boolean loading) {
        if (UtilOrientation.isDeviceInLandscapeMode(getContext())) {
            TypedValue outValue = new TypedValue();
            // The aspect ratio comes from a dimension resource read as a float; landscape fixes
            // axis 1 with that ratio, while portrait fixes axis 0.
            getResources().getValue(R.dimen.product_tile_aspect_ratio, outValue, true);
            setFixedAxis(1);
            setAspectRatio(outValue.getFloat());
        } else {
            // portrait mode
            setFixedAxis(0);
            setMask(null);
        }

        setPadding(0, 0, 0, 0);
        if (!loading) {
            mSizeKnown.signal();
        }
    }

    /**
     * Queues r on mMeasuredWithKnownSize, so it waits until a measure pass has run after
     * setEventsAreLoading(false).
     */
    public void onSizeKnown(final Runnable r) {
        mMeasuredWithKnownSize.then(r);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measures before mSizeKnown do nothing here; every measure after it signals again.
        if (mSizeKnown.isSignaled()) {
            mMeasuredWithKnownSize.signal();
        }
    }

    /**
     * Always reports maxEvents positions: meaningful events fill the first slots and every
     * remaining slot becomes a dummy tile.
     */
    static class TapTapWowAdapter extends BaseAdapter {
        // we may have less than maxEvents items here, so we need to fill up with dummies

        private List<MaicEvent> topEvents = new ArrayList<>();

        private int maxEvents;

        /**
         * Keeps only meaningful events, in the given order, and stops once maxCount have been
         * taken; with maxCount 3 and meaningful events [a, b] the list is [a, b] and position 2
         * becomes a dummy.
         */
        public TapTapWowAdapter(final List<MaicEvent> events, final int maxCount) {

            for (final MaicEvent e : events) {
                if (e.isMeaningful()) {
                    topEvents.add(e);
                } else {
                    continue;
                }
                if (topEvents.size() >= maxCount) {
                    break;
                }
            }
            this.maxEvents = maxCount;
        }

        @Override
        public int getCount() {
            return maxEvents;
        }

        @Override
        public MaicEvent getItem(final int position) {
            // Positions past the collected events return null, which getView turns into a dummy
            // tile.
            if (position >= topEvents.size()) {
                return null;
            }
            return topEvents.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public int getItemViewType(final int position) {
            // Type 2 marks dummy positions and type 1 marks real events, using the same bound as
            // getItem.
            if (position >= (topEvents.size())) {
                return 2;
            }
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(final int position, final View t, final ViewGroup parent) {
            // Any convertView passed in must be a ViewMaicEvent because of this cast; both
            // branches reuse it and only change its content.
            ViewMaicEvent convertView = (ViewMaicEvent) t;
            final MaicEvent event = getItem(position);
            if (event != null) {
                if (convertView == null) {
                    convertView = (ViewMaicEvent) LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.view_tap_tap_wow_event_tile, parent, false);
                }
                convertView.setEvent(event);
            } else {
                if (convertView == null) {
                    ViewTapTapWowDummyTileBinding dummyTileBinding = ViewTapTapWowDummyTileBinding
                            .inflate(LayoutInflater.from(parent.getContext()), parent, false);
                    convertView = dummyTileBinding.getRoot();
                }
                // Reused views also get setDummyState, so a view that showed an event becomes a
                // placeholder.
                convertView.setDummyState();
            }

            return convertView;
        }
    }
}
