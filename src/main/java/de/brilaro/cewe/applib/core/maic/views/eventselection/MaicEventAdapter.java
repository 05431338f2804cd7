/*
 * Shows a list of MAIC events in a RecyclerView, with an optional header row at the top that
 * prompts the user to set a home location. The constructor filters the given events once and
 * starts a background check for a home location. When no home location is found, the header flag
 * is set on the main thread and the whole list is refreshed. While the header is shown, every
 * position-based method shifts event positions by one. Taps are passed to the listeners set
 * through the two fluent setters.
 */
package de.brilaro.cewe.applib.core.maic.views.eventselection;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.maic.service.MaicService;
import de.brilaro.cewe.applib.core.maic.service.datasource.DataSourceMaicEvents;
import de.brilaro.cewe.applib.core.maic.service.model.MaicEvent;
import de.brilaro.cewe.applib.core.maic.views.ViewMaicEvent;
import de.brilaro.core.concurrent.Forked;

import java.util.ArrayList;

import std.datasource.abstractions.dao.Id;

public class MaicEventAdapter extends RecyclerView.Adapter {

    /**
     * Holds the events left after filtering; event i sits at adapter position i, or at i + 1 while
     * the header row is shown.
     */
    private ArrayList<MaicEvent> mMaicEvents = new ArrayList<>();
    long mStartTime = System.currentTimeMillis();
    private EventSelectionListener mEventSelectionListener;
    private boolean mShowHomePrompt;
    private View.OnClickListener mHomePromptListener;

    /**
     * View types are the enum ordinals, so Header is 0 and Event is 1; getItemViewType and
     * onCreateViewHolder must agree on them.
     */
    enum ViewType {
        Header,
        Event
    }

    public MaicEventAdapter(MaicEvent[] maicEvents, boolean showTopOnly, Context ctx) {
        for (MaicEvent maicEvent : maicEvents) {
            // With showTopOnly false every event is kept; with it true, only events whose
            // isMeaningful() returns true are kept.
            if (!showTopOnly || maicEvent.isMeaningful()) {
                mMaicEvents.add(maicEvent);
            }
        }
        // The home lookup goes through Forked.forkRun. Until its result is posted to the main
        // thread, mShowHomePrompt keeps its default false and no header row is counted.
        Forked.forkRun(() -> {
            boolean showHomePrompt = MaicService.getInstance(ctx).getHomeLocation() == null;
            main.runLater(() -> {
                mShowHomePrompt = showHomePrompt;
                notifyDataSetChanged();
            });
        });
    }

    public MaicEventAdapter setEventSelectionListener(EventSelectionListener listener) {
        mEventSelectionListener = listener;
        return this;
    }

    public MaicEventAdapter setHomePromptClickListener(View.OnClickListener listener) {
        mHomePromptListener = listener;
        return this;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        if (viewType == ViewType.Header.ordinal()) {
            return new HomeSelectionPromptViewHolder(viewGroup.getContext());
        } else if (viewType == ViewType.Event.ordinal()) {
            return new EventViewHolder(viewGroup.getContext());
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // The header can only take position 0, and only while the flag is set; every other
        // position is an event row.
        if (mShowHomePrompt) {
            if (position == 0) {
                return ViewType.Header.ordinal();
            } else {
                return ViewType.Event.ordinal();
            }
        } else {
            return ViewType.Event.ordinal();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if (getItemViewType(position) == ViewType.Event.ordinal()) {
            // Removes the header offset: with the header shown, position 3 reads
            // mMaicEvents.get(2).
            final MaicEvent event = mMaicEvents.get(position - (mShowHomePrompt ? 1 : 0));
            ((EventViewHolder) viewHolder).setEvent(event);
            ((ViewMaicEvent) viewHolder.itemView).setOnClickListener(view -> {
                if (mEventSelectionListener != null) {
                    // A tap reports the event the row shows, even if the header was counted
                    // after the row was bound.
                    mEventSelectionListener.onEventSelected(event);
                }
            });
        }

        // Header taps are forwarded with the tapped view, so the listener can take its context
        // from it.
        if (getItemViewType(position) == ViewType.Header.ordinal()) {
            viewHolder.itemView.setOnClickListener(view -> {
                if (mHomePromptListener != null) {
                    mHomePromptListener.onClick(view);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Five events with the header shown give six rows, and five rows without it.
        return mMaicEvents.size() + (mShowHomePrompt ? 1 : 0);
    }

    /**
     * Scans the list and compares the id with the one DataSourceMaicEvents builds for each event.
     * The result is the index in the filtered list, without the header offset, or -1 when no event
     * matches.
     */
    public int getPositionById(Id id) {
        for (int i = 0; i < mMaicEvents.size(); i++) {
            if (id.equals(DataSourceMaicEvents.createEventId(mMaicEvents.get(i)))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public interface EventSelectionListener {
        void onEventSelected(MaicEvent event);
    }
}
