package de.brilaro.cewe.applib.calendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import de.brilaro.cewe.applib.calendar.R;

import java.util.Objects;

/**
 * This binding does not implement ViewBinding. Its root is the caller's parent, not a view created
 * here.
 */
public final class CalendarOverviewViewBinding {
    @NonNull
    private final View rootView;

    @NonNull
    public final View calendarOverviewRecyclerView;

    private CalendarOverviewViewBinding(@NonNull View rootView,
            @NonNull View calendarOverviewRecyclerView) {
        this.rootView = rootView;
        this.calendarOverviewRecyclerView = calendarOverviewRecyclerView;
    }

    @NonNull
    public View getRoot() {
        return rootView;
    }

    /**
     * Inflates the layout file corresponding to this class into the given parent view group
     * and returns the new binding, with the parent as its root.
     *
     * @param layoutInflater The LayoutInflater object that can be used to inflate
     *                       the layout.
     * @param parent         The view group the layout is inflated into.
     */
    @NonNull
    public static CalendarOverviewViewBinding inflate(@NonNull LayoutInflater layoutInflater,
            @NonNull ViewGroup parent) {
        // A null parent fails immediately, with "parent" named in the message. Without this check
        // it would only fail later, inside bind.
        Objects.requireNonNull(parent, "parent");
        // The two-argument inflate attaches the inflated content to parent. The content is then
        // found by searching parent, and the return value is not needed.
        layoutInflater.inflate(R.layout.calendar_overview_view, parent);
        return bind(parent);
    }

    /**
     * Binds the given {@code View} to a new {@code CalendarOverviewViewBinding}.
     *
     * @param rootView The view that contains the views of the layout.
     * @throws NullPointerException if a required child view is missing.
     */
    @NonNull
    public static CalendarOverviewViewBinding bind(@NonNull View rootView) {
        int id;
        missingId:
        {
            id = R.id.calendarOverviewRecyclerView;
            // The lookup is typed as a plain View, so a view of any class with this id is
            // accepted.
            View calendarOverviewRecyclerView = rootView.findViewById(id);
            if (calendarOverviewRecyclerView == null) {
                break missingId;
            }

            return new CalendarOverviewViewBinding(rootView, calendarOverviewRecyclerView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
