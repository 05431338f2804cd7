/*
 * Gives typed access to the fotopicker_activity layout, whose root must be a ConstraintLayout. It
 * holds four required children: an AppBarLayout, a ViewButtonNavigationBottomBar, a
 * ViewNewFileSelection and a UIToolBar. Each inflate overload builds the tree and passes it to
 * bind. bind looks the children up by id, throws a NullPointerException naming the first one
 * missing, and only then casts the root and builds the immutable binding.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.appbar.AppBarLayout;

import de.brilaro.android.core.ui.lifecycle.UIToolBar;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.filepicker.ViewNewFileSelection;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;

public final class FotopickerActivityBinding {
    /**
     * The root is a ConstraintLayout because of the cast in bind. getRootLayout returns it with
     * that type, and getRoot returns it as a View.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final AppBarLayout barlayout;

    @NonNull
    public final ViewButtonNavigationBottomBar bottomBar;

    @NonNull
    public final ViewNewFileSelection fileselection;

    @NonNull
    public final UIToolBar toolbar;

    /**
     * The constructor is private, so instances come only from bind after its checks.
     */
    private FotopickerActivityBinding(@NonNull ConstraintLayout rootView,
            @NonNull AppBarLayout barlayout,
            @NonNull ViewButtonNavigationBottomBar bottomBar,
            @NonNull ViewNewFileSelection fileselection, @NonNull UIToolBar toolbar) {
        this.rootView = rootView;
        this.barlayout = barlayout;
        this.bottomBar = bottomBar;
        this.fileselection = fileselection;
        this.toolbar = toolbar;
    }

    /** Convenience getter. Simply returns {@link #getRootLayout()}. */
    @NonNull
    public View getRoot() {
        return getRootLayout();
    }

    @NonNull
    public ConstraintLayout getRootLayout() {
        return rootView;
    }

    @NonNull
    public static FotopickerActivityBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attaching, parent must be non-null, since addView is called on it. When not attaching,
     * parent only provides layout params for the root.
     */
    @NonNull
    public static FotopickerActivityBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fotopicker_activity, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups run barlayout, bottom_bar, fileselection, toolbar. For example, if bottom_bar is
     * absent, id equals R.id.bottom_bar at the break and the last two are never searched.
     */
    @NonNull
    public static FotopickerActivityBinding bind(@NonNull View rootView) {
        // id holds the last required view looked up, for the error message.
        int id;
        missingId: {
            id = R.id.barlayout;
            // Assigning to a custom view type means a view of another class under this id makes
            // bind throw ClassCastException, not a NullPointerException.
            AppBarLayout barlayout = rootView.findViewById(id);
            if (barlayout == null) {
                break missingId;
            }

            id = R.id.bottom_bar;
            ViewButtonNavigationBottomBar bottomBar = rootView.findViewById(id);
            if (bottomBar == null) {
                break missingId;
            }

            id = R.id.fileselection;
            ViewNewFileSelection fileselection = rootView.findViewById(id);
            if (fileselection == null) {
                break missingId;
            }

            id = R.id.toolbar;
            UIToolBar toolbar = rootView.findViewById(id);
            if (toolbar == null) {
                break missingId;
            }

            // This is reached only when all four children exist; the cast to ConstraintLayout
            // happens last.
            return new FotopickerActivityBinding((ConstraintLayout) rootView, barlayout, bottomBar,
                    fileselection, toolbar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
