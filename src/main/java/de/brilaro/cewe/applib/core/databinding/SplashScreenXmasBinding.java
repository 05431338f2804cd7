/*
 * Gives typed access to the splash_screen_xmas layout: a ConstraintLayout root holding the same
 * three views as the splash_screen binding plus an AppCompatImageView with ID xmas_tree. Both
 * inflate overloads end in bind, which looks the four views up in a fixed order and builds the
 * binding only when every one is found. The first absent view stops the lookup, and bind throws
 * NullPointerException naming its resource.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import de.brilaro.cewe.applib.core.R;

/**
 * A class used to access the layout resource {@value de.brilaro.cewe.applib.core.R.layout#splash_screen_xmas}
 * without the need to find each view by ID.
 */
public final class SplashScreenXmasBinding {
    private final ConstraintLayout rootView;

    public final ImageView splashScreenImage;

    public final ProgressBar splashScreenProgressBar;

    public final TextView splashScreenProgressText;

    public final AppCompatImageView xmasTree;

    private SplashScreenXmasBinding(ConstraintLayout rootView, ImageView splashScreenImage,
            ProgressBar splashScreenProgressBar, TextView splashScreenProgressText,
            AppCompatImageView xmasTree) {
        this.rootView = rootView;
        this.splashScreenImage = splashScreenImage;
        this.splashScreenProgressBar = splashScreenProgressBar;
        this.splashScreenProgressText = splashScreenProgressText;
        this.xmasTree = xmasTree;
    }

    public ConstraintLayout getRootView() {
        return rootView;
    }

    public View getRoot() {
        return rootView;
    }

    public static SplashScreenXmasBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent only lends layout parameters to the inflater, and addView attaches the root. A
     * null parent with attachToParent true therefore throws NullPointerException.
     */
    public static SplashScreenXmasBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.splash_screen_xmas, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SplashScreenXmasBinding bind(View rootView) {
        // id is updated before each lookup, so after a break it holds the failed ID. If the first
        // three views exist but xmas_tree does not, the message names the xmas_tree resource.
        int id;
        missingId:
        {
            id = R.id.splash_screen_image;
            ImageView splashScreenImage = rootView.findViewById(id);
            if (splashScreenImage == null) {
                break missingId;
            }

            id = R.id.splash_screen_progress_bar;
            ProgressBar splashScreenProgressBar = rootView.findViewById(id);
            if (splashScreenProgressBar == null) {
                break missingId;
            }

            id = R.id.splash_screen_progress_text;
            TextView splashScreenProgressText = rootView.findViewById(id);
            if (splashScreenProgressText == null) {
                break missingId;
            }

            // A view with this ID that isn't an AppCompatImageView throws ClassCastException at
            // this assignment.
            id = R.id.xmas_tree;
            AppCompatImageView xmasTree = rootView.findViewById(id);
            if (xmasTree == null) {
                break missingId;
            }

            // The root is cast only after all four lookups succeed.
            return new SplashScreenXmasBinding((ConstraintLayout) rootView, splashScreenImage, splashScreenProgressBar, splashScreenProgressText, xmasTree);
        }
        String name = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
