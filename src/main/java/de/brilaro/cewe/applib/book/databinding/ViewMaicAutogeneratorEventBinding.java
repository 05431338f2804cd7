package de.brilaro.cewe.applib.book.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.maic.views.ViewMaicEvent;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewFixedAspectRatio;
import de.brilaro.view_shadow.ShadowFrame;

/**
 * Binds a ConstraintLayout root with five required descendants. Construction succeeds only when
 * all five are found.
 */
public final class ViewMaicAutogeneratorEventBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ViewMaicEvent event;

    @NonNull
    public final ViewFixedAspectRatio imageAspectRatioFrame;

    @NonNull
    public final ShadowFrame shadowFrame;

    @NonNull
    public final View shadowFrame2;

    @NonNull
    public final TextView title;

    private ViewMaicAutogeneratorEventBinding(@NonNull ConstraintLayout rootView,
            @NonNull ViewMaicEvent event, @NonNull ViewFixedAspectRatio imageAspectRatioFrame,
            @NonNull ShadowFrame shadowFrame, @NonNull View shadowFrame2,
            @NonNull TextView title) {
        this.rootView = rootView;
        this.event = event;
        this.imageAspectRatioFrame = imageAspectRatioFrame;
        this.shadowFrame = shadowFrame;
        this.shadowFrame2 = shadowFrame2;
        this.title = title;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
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
    public static ViewMaicAutogeneratorEventBinding inflate(@NonNull LayoutInflater layoutInflater) {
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
    public static ViewMaicAutogeneratorEventBinding inflate(@NonNull LayoutInflater layoutInflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches, so attachToParent true requires a non-null parent or addView
        // throws NullPointerException.
        View root = layoutInflater.inflate(R.layout.view_maic_autogenerator_event, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Binds the given {@code View} to a new {@code ViewMaicAutogeneratorEventBinding}.
     *
     * @param rootView The view that must correspond to the root tag of the layout.
     * @throws NullPointerException if a required child view is missing.
     */
    @NonNull
    public static ViewMaicAutogeneratorEventBinding bind(@NonNull View rootView) {
        int id;
        missingId:
        {
            // Lookups run in this order and stop at the first missing view. If several are
            // missing, only the first of event, image_aspect_ratio_frame, shadow_frame,
            // shadow_frame2 and title is reported.
            id = R.id.event;
            // findViewById searches the root and all its descendants. A view found with the wrong
            // class throws ClassCastException here instead of taking the missing-id path.
            ViewMaicEvent event = rootView.findViewById(id);
            if (event == null) {
                break missingId;
            }

            id = R.id.image_aspect_ratio_frame;
            ViewFixedAspectRatio imageAspectRatioFrame = rootView.findViewById(id);
            if (imageAspectRatioFrame == null) {
                break missingId;
            }

            id = R.id.shadow_frame;
            ShadowFrame shadowFrame = rootView.findViewById(id);
            if (shadowFrame == null) {
                break missingId;
            }

            id = R.id.shadow_frame2;
            // shadowFrame2 is typed as a plain View, so a view of any class with this id satisfies
            // the binding.
            View shadowFrame2 = rootView.findViewById(id);
            if (shadowFrame2 == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = rootView.findViewById(id);
            if (title == null) {
                break missingId;
            }

            // The root's type is checked only now, after all five lookups. A non-ConstraintLayout
            // root throws ClassCastException.
            return new ViewMaicAutogeneratorEventBinding((ConstraintLayout) rootView, event,
                    imageAspectRatioFrame, shadowFrame, shadowFrame2, title);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
