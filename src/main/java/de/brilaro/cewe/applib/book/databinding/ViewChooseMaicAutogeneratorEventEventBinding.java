package de.brilaro.cewe.applib.book.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib_book.views.ViewMaicAutogeneratorEvent;

import java.util.Objects;

/**
 * The bound view is the root itself. rootView and event always hold the same
 * ViewMaicAutogeneratorEvent instance, so getRoot() and event are interchangeable.
 */
public final class ViewChooseMaicAutogeneratorEventEventBinding implements ViewBinding {
    @NonNull
    private final ViewMaicAutogeneratorEvent rootView;

    @NonNull
    public final ViewMaicAutogeneratorEvent event;

    private ViewChooseMaicAutogeneratorEventEventBinding(
            @NonNull ViewMaicAutogeneratorEvent rootView,
            @NonNull ViewMaicAutogeneratorEvent event) {
        this.rootView = rootView;
        this.event = event;
    }

    @Override
    @NonNull
    public ViewMaicAutogeneratorEvent getRoot() {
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
    public static ViewChooseMaicAutogeneratorEventEventBinding inflate(
            @NonNull LayoutInflater layoutInflater) {
        // With a null parent the root gets no layout parameters from a parent until some caller
        // adds it to one.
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
    public static ViewChooseMaicAutogeneratorEventEventBinding inflate(
            @NonNull LayoutInflater layoutInflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflation never attaches, so both cases run the same bind path. When attachToParent is
        // true, parent must be non-null or addView throws NullPointerException.
        View root = layoutInflater.inflate(R.layout.view_choose_maic_autogenerator_event_event, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Binds the given {@code View}, which is the root of the layout, to a new
     * {@code ViewChooseMaicAutogeneratorEventEventBinding}.
     *
     * @param rootView The view that must correspond to the root tag of the layout.
     */
    @NonNull
    public static ViewChooseMaicAutogeneratorEventEventBinding bind(
            @NonNull View rootView) {
        // No child lookups happen here, so this is the only null check. A root of any other type
        // fails the casts below with ClassCastException.
        Objects.requireNonNull(rootView, "rootView");
        return new ViewChooseMaicAutogeneratorEventEventBinding(
                (ViewMaicAutogeneratorEvent) rootView,
                (ViewMaicAutogeneratorEvent) rootView
        );
    }
}
