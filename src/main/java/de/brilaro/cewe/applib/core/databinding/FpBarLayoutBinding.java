/*
 * Binds the fp_bar_layout layout, a RelativeLayout root with an ImageView and two FrameLayout
 * children, all required. The inflate overloads create the tree and delegate to bind. bind finds
 * each child by id and throws a NullPointerException naming the first missing id; otherwise it
 * casts the root and returns an instance with every field non-null.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.R;

public final class FpBarLayoutBinding {
    /**
     * This is typed as RelativeLayout because bind casts the root; getRootLayout returns it with
     * that type.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ImageView fpBarBackButton;

    @NonNull
    public final FrameLayout fpBarPickerBar;

    @NonNull
    public final FrameLayout fpBarSettingsFrame;

    /**
     * Only bind calls this constructor, after confirming each view is present.
     */
    private FpBarLayoutBinding(@NonNull RelativeLayout rootView, @NonNull ImageView fpBarBackButton,
            @NonNull FrameLayout fpBarPickerBar, @NonNull FrameLayout fpBarSettingsFrame) {
        this.rootView = rootView;
        this.fpBarBackButton = fpBarBackButton;
        this.fpBarPickerBar = fpBarPickerBar;
        this.fpBarSettingsFrame = fpBarSettingsFrame;
    }

    /** Convenience getter. Simply returns {@link #getRootLayout()}. */
    @NonNull
    public View getRoot() {
        return getRootLayout();
    }

    @NonNull
    public RelativeLayout getRootLayout() {
        return rootView;
    }

    @NonNull
    public static FpBarLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * If attachToParent is true, parent must not be null. Either way the root's layout params are
     * built for parent when it is given.
     */
    @NonNull
    public static FpBarLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fp_bar_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The search order is fp_bar_back_button, fp_bar_picker_bar, fp_bar_settings_frame. The first
     * null ends it, and id keeps that view's id for the message.
     */
    @NonNull
    public static FpBarLayoutBinding bind(@NonNull View rootView) {
        // id holds the last required view looked up, for the error message.
        int id;
        missingId: {
            id = R.id.fp_bar_back_button;
            ImageView fpBarBackButton = rootView.findViewById(id);
            if (fpBarBackButton == null) {
                break missingId;
            }

            id = R.id.fp_bar_picker_bar;
            FrameLayout fpBarPickerBar = rootView.findViewById(id);
            if (fpBarPickerBar == null) {
                break missingId;
            }

            id = R.id.fp_bar_settings_frame;
            FrameLayout fpBarSettingsFrame = rootView.findViewById(id);
            if (fpBarSettingsFrame == null) {
                break missingId;
            }

            // The root cast runs after the lookups, so it fails with ClassCastException only when
            // all three children exist but the root is not a RelativeLayout.
            return new FpBarLayoutBinding((RelativeLayout) rootView, fpBarBackButton,
                    fpBarPickerBar, fpBarSettingsFrame);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
