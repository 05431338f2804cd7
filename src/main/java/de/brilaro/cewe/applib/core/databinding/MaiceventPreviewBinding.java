/*
 * Binds the maicevent_preview layout, whose root is itself a ViewMaicEvent with no child views
 * looked up by id, so the binding carries only that root. inflate builds the tree from the layout
 * and passes it to bind, which checks for null and wraps it.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.maic.views.ViewMaicEvent;

/**
 * A {@link ViewBinding} for {@code layout/maicevent_preview.xml}
 */
public final class MaiceventPreviewBinding implements ViewBinding {
    @NonNull
    private final ViewMaicEvent rootView;

    private MaiceventPreviewBinding(@NonNull ViewMaicEvent rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public ViewMaicEvent getRoot() {
        return rootView;
    }

    @NonNull
    public static MaiceventPreviewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MaiceventPreviewBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent supplies layout params only; attaching is done separately and then needs a
        // non-null parent.
        View root = inflater.inflate(R.layout.maicevent_preview, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MaiceventPreviewBinding bind(@NonNull View rootView) {
        // The @NonNull annotation is not enforced at runtime, so this check makes a null root fail
        // here with a message naming the argument.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // No children are searched; the cast throws ClassCastException if the root is not a
        // ViewMaicEvent.
        return new MaiceventPreviewBinding((ViewMaicEvent) rootView);
    }
}
