/*
 * Shows a loading frame while MAIC events load on a background thread, then shows them in a
 * RecyclerView through a MaicEventAdapter, with a grid span rule for the home prompt header. The
 * loaded events and the navigation object are kept in two TriggerValues. Building the adapter,
 * setting the title, opening detail views and scrolling to an initial id all wait until the value
 * they need has been set. Tapping the header opens a map picker through ActivityLauncherFragment,
 * and a successful pick saves the home location and reloads the events. The picker's launch tag
 * and the list's view state are saved and restored across recreation and configuration changes.
 */
package de.brilaro.cewe.applib.core.maic.views.eventselection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import de.obberix.calvin.data.Coordinate;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.MapActivity;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.maic.service.MaicService;
import de.brilaro.cewe.applib.core.maic.service.datasource.DataSourceMaicEvents;
import de.brilaro.cewe.applib.core.maic.service.model.MaicEvent;
import de.brilaro.cewe.applib.core.maic.views.detail.MaicEventDetailControllerView;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.cewe.applib.core.ui.views.filepicker.AllSourcesAdapter;
import de.brilaro.cewe.applib.core.ui.views.filepicker.IFileSelectionFrame;
import de.brilaro.cewe.applib.core.utils.ActivityLauncherFragment;
import de.brilaro.cewe.applib.core.utils.SpacingItemDecoration;
import de.brilaro.cewe.applib.core.utils.ViewThreads;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.TriggerValue;
import de.brilaro.view_navigation.INavigatingContent;
import de.brilaro.view_navigation.INavigation;
import de.brilaro.view_utils.ViewState;

import std.Result;
import std.datasource.abstractions.dao.Id;

public class ViewMaicEvents2 extends LoadingFrame implements INavigatingContent, AllSourcesAdapter.ICustomSourceView {

    private RecyclerView mRecycler;
    /**
     * Holds the most recently loaded events. setupAdapter and setInitialId wait on it, and a
     * refreshing showEvents resets it before loading again.
     */
    private TriggerValue<MaicEvent[]> mEventsTrigger = new TriggerValue<>(main::runLater);
    /**
     * Holds the navigation passed to setNavigation. The title, detail navigation and scrolling are
     * deferred until it is set.
     */
    private TriggerValue<INavigation> mFrameTrigger = new TriggerValue<>(main::runLater);
    /**
     * Each worker thread field is passed back to ThreadUtils.switchThread on the next request, and
     * the thread it returns is stored, so every request replaces the field's previous thread.
     */
    private Thread mEventsThread = null;
    private ViewThreads mThread;
    private Thread mHomeLocationThread = null;
    private Thread mInitialIdThread = null;
    /**
     * This is a separate copy of the adapter's header flag, read only by the span lookup. It is
     * written from the background lookup through main.runNow.
     */
    private boolean mShowHomePrompt;
    /**
     * Holds the tag returned by ActivityLauncherFragment.launchIntent while a map pick is pending.
     * It is saved under "homeloc" so that the result listener can be attached again after a
     * restore.
     */
    private String mHomeSelectionTag;

    public ViewMaicEvents2(Context context) {
        this(context, null);
    }

    public ViewMaicEvents2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewMaicEvents2(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
        init();
    }

    /**
     * Does nothing before an adapter exists. setupAdapter builds a new adapter with its own
     * listener on every load, which replaces a listener set here.
     */
    public void setEventSelectionListener(MaicEventAdapter.EventSelectionListener listener) {
        MaicEventAdapter adapter = (MaicEventAdapter) mRecycler.getAdapter();
        if (adapter != null) {
            adapter.setEventSelectionListener(listener);
        }
    }

    /**
     * Starts a background home lookup for the span rule and makes position 0 span two columns
     * while the prompt is shown. It then replaces the first item decoration with a 12 spacing.
     */
    private void setRecyclerLayout() {
        Forked.forkRun(() -> {
            boolean showPrompt = MaicService.getInstance(getContext()).getHomeLocation() == null;
            main.runNow(() -> mShowHomePrompt = showPrompt);
        });

        RecyclerView.LayoutManager layoutManager = mRecycler.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager) layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // the home prompt header spans both columns
                    if (mShowHomePrompt && position == 0) {
                        return 2;
                    }
                    return 1;
                }
            });
        }

        // Runs on every init and every setupAdapter, so removing the old spacing first keeps the
        // decorations from stacking.
        if (mRecycler.getItemDecorationCount() > 0) {
            mRecycler.removeItemDecorationAt(0);
        }
        mRecycler.addItemDecoration(new SpacingItemDecoration(12));
    }

    private void init() {
        // init also runs again on configuration changes, so it clears the children and inflates a
        // new recycler and ViewThreads.
        removeAllViews();
        mThread = new ViewThreads(this);
        // Inflate recycler
        mRecycler = (RecyclerView) inflate(getContext(), R.layout.view_choose_maic_event, null);

        // setup layout manager and decorations
        setRecyclerLayout();
        // The first load asks for a refresh and takes the top-only setting from MaicService.
        Forked.forkRun(() -> showEvents(MaicService.getInstance(getContext()).showTopEventsOnly(), true));
    }

    private void collectEvents() {
        // When getEvents is interrupted, the trigger is not set here and the stack trace is
        // printed.
        mThread.switchThread(() -> {
            try {
                MaicEvent[] events = MaicService.getInstance(getContext()).getEvents();
                mEventsTrigger.set(events);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Shows the loading view first. With refresh false, the last events are reused and only the
     * adapter is rebuilt, for example to change the top-only filter. synchronized guards the swap
     * of mEventsThread.
     */
    public synchronized void showEvents(boolean showTopOnly, boolean refresh) {
        switchToLoadingView();
        mEventsThread = ThreadUtils.switchThread(mEventsThread, () -> {

            if (refresh) {
                // Resetting before collecting makes the then below wait for the new array instead
                // of firing with the previous one.
                mEventsTrigger.reset();
                collectEvents();
            }
            mEventsTrigger.then((events) -> {
                setupAdapter(events, showTopOnly);
                switchToView(mRecycler, null);
            });
        });
    }

    /**
     * Rebuilds the layout rules and creates a new adapter on each load. An event tap waits for
     * navigation and forwards to a detail view for that event's id, and a header tap starts the
     * home picker. The title depends on showTopOnly.
     */
    private void setupAdapter(MaicEvent[] maicEvents, boolean showTopOnly) {
        // setup the adapter
        setRecyclerLayout();
        MaicEventAdapter adapter = new MaicEventAdapter(maicEvents, showTopOnly, getContext());
        adapter.setEventSelectionListener(event -> {
            mFrameTrigger.then((INavigation nav) -> {
                final MaicEventDetailControllerView dtl = new MaicEventDetailControllerView(getContext());
                dtl.display(event.getId());
                nav.forwardTo(dtl);
            });

        })
                .setHomePromptClickListener(view -> {
                    selectHomeLocation(view.getContext());
                });
        mRecycler.setAdapter(adapter);

        // set the title
        mFrameTrigger.then((INavigation frame) -> {
            if (frame instanceof IFileSelectionFrame) {
                if (!showTopOnly) {
                    ((IFileSelectionFrame) frame).setRequestedTitle(getContext().getResources().getString(R.string.all_events_headline), true);
                } else {
                    ((IFileSelectionFrame) frame).setRequestedTitle(getContext().getResources().getString(R.string.top_events_headline), true);
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Reads the stored home on a background thread and turns it into a LatLng, or null when no
     * home is set, so the map can open at it.
     */
    private synchronized void selectHomeLocation(Context context) {
        mHomeLocationThread = ThreadUtils.switchThread(mHomeLocationThread, () -> {
            MaicService maicService = MaicService.getInstance(getContext());
            LatLng homeLocation = null;
            Coordinate homeCoordinate = maicService.getHomeLocation();
            if (null != homeCoordinate) {
                homeLocation = new LatLng(homeCoordinate.getLat(), homeCoordinate.getLon());

            }
            LatLng finalHomeLocation = homeLocation;

            // The intent is launched on the main thread, and the returned tag is kept so that the
            // result can be routed back after recreation.
            main.runNow(() -> {
                Intent selectLocationIntent = MapActivity.createIntent(context, maicService.getHomeLocationName(), finalHomeLocation);
                try {
                    mHomeSelectionTag = ActivityLauncherFragment.launchIntent(UtilsAndroid.contextToActivity(context), selectLocationIntent, (resultCode, data) -> {
                        onHomeLocationSelected(resultCode, data);
                        return null;
                    });
                } catch (InterruptedException e) {
                    Log.i(ViewMaicEvents2.class.getName(), "Homeselection failed", e);
                }

            });
        });
    }

    /**
     * Clears the tag first, so a state saved afterwards does not attach the listener again. Only
     * RESULT_OK saves the picked name and location and reloads with a refresh, which lets a new
     * adapter check the home location again. Any other result code leaves the list as it is.
     */
    protected void onHomeLocationSelected(Integer resultCode, Intent data) {
        mHomeSelectionTag = null;
        if (Activity.RESULT_OK == resultCode) {
            // Show loading & save selected location
            String locationName = MapActivity.getLocationName(data.getExtras());
            LatLng location = MapActivity.getLocation(data.getExtras());

            switchToLoadingView();
            Forked.forkRun(() -> {
                MaicService.getInstance(getContext()).setHomeLocation(locationName, location);
                showEvents(MaicService.getInstance(getContext()).showTopEventsOnly(), true);
            });
        }
    }

    /**
     * The keys written here must match the ones read in onRestoreInstanceState.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("superstate", super.onSaveInstanceState());
        state.putBundle("recycler", ViewState.save(mRecycler));
        state.putString("homeloc", mHomeSelectionTag);
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        final Bundle src = (Bundle) state;
        super.onRestoreInstanceState(src.getParcelable("superstate"));
        ViewState.restore(mRecycler, src.getBundle("recycler"));
        String homeSelectionTag = src.getString("homeloc");
        // When a pick was pending before recreation, the result listener is attached again under
        // the same tag so the result still reaches onHomeLocationSelected.
        if (homeSelectionTag != null) {
            ActivityLauncherFragment.setListenerOf(UtilsAndroid.contextToActivity(getContext()), homeSelectionTag, (resultCode, data) -> {
                onHomeLocationSelected(resultCode, data);
                return null;
            });
        }
    }


    @Nullable
    public INavigation getNavigation() {
        // Returns null until setNavigation has been called.
        if (mFrameTrigger.isSet()) {
            return mFrameTrigger.getUninterruptibly();
        }
        return null;
    }

    @Override
    public void setNavigation(INavigation iNavigation) {
        mFrameTrigger.set(iNavigation);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Takes a snapshot before init replaces the recycler, then restores the view state and any
        // pending pick onto the new views.
        Parcelable savedInstanceState = onSaveInstanceState();
        super.onConfigurationChanged(newConfig);
        init();
        onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Waits for navigation, then asks the current adapter for the event's index; -1 means the
     * event is not in the filtered list, so no scroll happens.
     */
    private void scrollToEvent(Id eventId) {
        mFrameTrigger.then((frame) -> {
            if (mRecycler.getAdapter() instanceof MaicEventAdapter) {
                int position = ((MaicEventAdapter) mRecycler.getAdapter()).getPositionById(eventId);
                if (position > -1)
                    mRecycler.scrollToPosition(position);
            }
        });
    }

    @Override
    public synchronized void setInitialId(Id initialId) {
        mEventsTrigger.then((events) -> {
            mInitialIdThread = ThreadUtils.switchThread(mInitialIdThread, () -> {
                Result eventId = DataSourceMaicEvents.eventFromId(initialId, getContext());
                if (eventId.isOk()) {
                    mFrameTrigger.then((navigation) -> {
                        String maicEventId = DataSourceMaicEvents.eventIdFromId((Id) eventId.get());
                        if (null != maicEventId) {
                            MaicEventDetailControllerView detailView = new MaicEventDetailControllerView(getContext());
                            detailView.display(maicEventId);
                            detailView.scrollTo(initialId);
                            navigation.forwardTo(detailView);
                        }
                    });
                    // The scroll is started on the main thread through main.runNow.
                    main.runNow(() -> scrollToEvent((Id) eventId.get()));
                }
            });
        });
    }
}
