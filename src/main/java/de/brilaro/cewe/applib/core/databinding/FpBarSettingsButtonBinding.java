/*
 * Binds fp_bar_settings_button, a layout whose root is itself the only bound view, an ImageView.
 * bind performs no id lookup: it casts the given root and stores it twice, once as the root and
 * once as the public field.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.R;

public final class FpBarSettingsButtonBinding {
    @NonNull
    private final ImageView rootView;

    /**
     * This refers to the same object as the root view, since bind passes rootView for both
     * constructor arguments.
     */
    @NonNull
    public final ImageView fpBarSettingsButton;

    private FpBarSettingsButtonBinding(@NonNull ImageView rootView,
            @NonNull ImageView fpBarSettingsButton) {
        this.rootView = rootView;
        this.fpBarSettingsButton = fpBarSettingsButton;
    }

    /** Convenience getter. Simply returns {@link #getRootLayout()}. */
    @NonNull
    public View getRoot() {
        return getRootLayout();
    }

    @NonNull
    public ImageView getRootLayout() {
        return rootView;
    }

    @NonNull
    public static FpBarSettingsButtonBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * As elsewhere, parent must be non-null when attachToParent is true, because addView is called
     * on it.
     */
    @NonNull
    public static FpBarSettingsButtonBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fp_bar_settings_button, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * No children are searched, so the only failures here are a null argument or a root that is
     * not an ImageView.
     */
    @NonNull
    public static FpBarSettingsButtonBinding bind(@NonNull View rootView) {
        // This checks the argument explicitly and names it in the exception; nothing else in bind
        // would reject a null root.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // A root of another class throws ClassCastException at this cast.
        return new FpBarSettingsButtonBinding((ImageView) rootView, (ImageView) rootView);
    }
}
