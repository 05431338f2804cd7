package de.brilaro.cewe.applib.calendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.calendar.R;
import de.brilaro.cewe.applib.calendar.ui.task.overview.CalendarOverviewView;
import de.brilaro.cewe.applib.core.ui.views.LoadingView;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;

/**
 * Binds a FrameLayout root with a bottom bar, an overview view, a content container and a loading
 * view. calendarOverviewControllerView is the root itself.
 */
public final class CalendarOverviewControllerViewBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ViewButtonNavigationBottomBar bottomBar;

    @NonNull
    public final FrameLayout calendarOverviewControllerView;

    @NonNull
    public final CalendarOverviewView calendarOverviewView;

    @NonNull
    public final RelativeLayout content;

    @NonNull
    public final LoadingView loadingView;

    private CalendarOverviewControllerViewBinding(@NonNull FrameLayout rootView,
            @NonNull ViewButtonNavigationBottomBar bottomBar,
            @NonNull FrameLayout calendarOverviewControllerView,
            @NonNull CalendarOverviewView calendarOverviewView, @NonNull RelativeLayout content,
            @NonNull LoadingView loadingView) {
        this.rootView = rootView;
        this.bottomBar = bottomBar;
        this.calendarOverviewControllerView = calendarOverviewControllerView;
        this.calendarOverviewView = calendarOverviewView;
        this.content = content;
        this.loadingView = loadingView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates the layout file corresponding to this class without a parent and returns the
     * resulting view binding.
     *
     * @param layoutInflater The LayoutInflater object that can be used to inflate any views in
     *                       the layout.
     *
     * @return The binding for the inflated layout.
     */
    @NonNull
    public static CalendarOverviewControllerViewBinding inflate(
            @NonNull LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * Inflates the layout file corresponding to this class and returns the resulting view
     * binding.
     *
     * @param layoutInflater The LayoutInflater object that can be used to inflate any views in
     *                       the layout.
     * @param parent         The view group whose layout parameters are used for the new view.
     * @param attachToParent Whether the new view should be added to {@code parent}.
     *
     * @return The binding for the inflated layout.
     */
    @NonNull
    public static CalendarOverviewControllerViewBinding inflate(
            @NonNull LayoutInflater layoutInflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflation never attaches. If attachToParent is true, parent must be non-null or addView
        // throws NullPointerException.
        View root = layoutInflater.inflate(R.layout.calendar_overview_controller_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Binds the given {@code View} to a new {@code CalendarOverviewControllerViewBinding}.
     *
     * @param rootView The view that must correspond to the root tag of the layout.
     * @throws NullPointerException if a required child view is missing.
     */
    @NonNull
    public static CalendarOverviewControllerViewBinding bind(@NonNull View rootView) {
        int id;
        missingId:
        {
            // The lookup order decides which id is reported when several are missing: bottom_bar,
            // then calendarOverviewView, content and loadingView.
            id = R.id.bottom_bar;
            ViewButtonNavigationBottomBar bottomBar = rootView.findViewById(id);
            if (bottomBar == null) {
                break missingId;
            }

            // This view is not looked up by id. It is the root itself, so it can never be missing,
            // and it is always the same object getRoot() returns. A non-FrameLayout root already
            // throws ClassCastException here, before the remaining lookups.
            FrameLayout calendarOverviewControllerView = (FrameLayout) rootView;

            id = R.id.calendarOverviewView;
            CalendarOverviewView calendarOverviewView = rootView.findViewById(id);
            if (calendarOverviewView == null) {
                break missingId;
            }

            id = R.id.content;
            RelativeLayout content = rootView.findViewById(id);
            if (content == null) {
                break missingId;
            }

            id = R.id.loadingView;
            // findViewById also searches nested children. A match of the wrong class throws
            // ClassCastException instead of the missing-view exception.
            LoadingView loadingView = rootView.findViewById(id);
            if (loadingView == null) {
                break missingId;
            }

            return new CalendarOverviewControllerViewBinding((FrameLayout) rootView, bottomBar,
                    calendarOverviewControllerView, calendarOverviewView, content, loadingView);
        }
        // id still holds the failed lookup's id, because every lookup assigns id before its null
        // check.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
