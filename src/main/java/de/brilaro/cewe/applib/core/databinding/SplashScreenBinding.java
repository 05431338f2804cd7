/*
 * Gives typed access to the splash_screen layout: a ConstraintLayout root with an ImageView, a
 * ProgressBar and a TextView. Both inflate overloads end in bind, which looks up
 * splash_screen_image, splash_screen_progress_bar and splash_screen_progress_text in that order.
 * The binding is built only when all three are found; otherwise bind throws, naming the first
 * absent ID.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import de.brilaro.cewe.applib.core.R;

/**
 * A class used to access the layout resource {@value de.brilaro.cewe.applib.core.R.layout#splash_screen}
 * without the need to find each view by ID.
 */
public final class SplashScreenBinding {
    private final ConstraintLayout rootView;

    public final ImageView splashScreenImage;

    public final ProgressBar splashScreenProgressBar;

    public final TextView splashScreenProgressText;

    private SplashScreenBinding(ConstraintLayout rootView, ImageView splashScreenImage,
            ProgressBar splashScreenProgressBar, TextView splashScreenProgressText) {
        this.rootView = rootView;
        this.splashScreenImage = splashScreenImage;
        this.splashScreenProgressBar = splashScreenProgressBar;
        this.splashScreenProgressText = splashScreenProgressText;
    }

    public ConstraintLayout getRootView() {
        return rootView;
    }

    public View getRoot() {
        return rootView;
    }

    public static SplashScreenBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Attaching goes through addView, not the inflater, so parent must be non-null whenever
     * attachToParent is true.
     */
    public static SplashScreenBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.splash_screen, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SplashScreenBinding bind(View rootView) {
        // Each step stores its ID in id before the lookup and breaks out on null, so id names the
        // failed view. For example, if the image and progress bar are found but the text is not,
        // the message names splash_screen_progress_text.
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

            // The root is cast last, so a root that isn't a ConstraintLayout throws
            // ClassCastException.
            return new SplashScreenBinding((ConstraintLayout) rootView, splashScreenImage, splashScreenProgressBar, splashScreenProgressText);
        }
        String name = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
