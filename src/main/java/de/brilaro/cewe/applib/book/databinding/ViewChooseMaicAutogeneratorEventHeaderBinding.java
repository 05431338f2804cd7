package de.brilaro.cewe.applib.book.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewFixedAspectRatio;

/**
 * Binds a layout whose root is a ViewFixedAspectRatio that contains a TextView with the id text.
 */
public final class ViewChooseMaicAutogeneratorEventHeaderBinding implements ViewBinding {
    @NonNull
    private final ViewFixedAspectRatio rootView;

    @NonNull
    public final TextView text;

    private ViewChooseMaicAutogeneratorEventHeaderBinding(@NonNull ViewFixedAspectRatio rootView,
            @NonNull TextView text) {
        this.rootView = rootView;
        this.text = text;
    }

    @Override
    @NonNull
    public ViewFixedAspectRatio getRoot() {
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
    public static ViewChooseMaicAutogeneratorEventHeaderBinding inflate(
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
    public static ViewChooseMaicAutogeneratorEventHeaderBinding inflate(
            @NonNull LayoutInflater layoutInflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The root is inflated detached and only added afterwards, so attachToParent true needs a
        // non-null parent. Otherwise addView throws NullPointerException.
        View root = layoutInflater.inflate(R.layout.view_choose_maic_autogenerator_event_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Binds the given {@code View} to a new {@code ViewChooseMaicAutogeneratorEventHeaderBinding}.
     *
     * @param rootView The view that must correspond to the root tag of the layout.
     * @throws NullPointerException if a required child view is missing.
     */
    @NonNull
    public static ViewChooseMaicAutogeneratorEventHeaderBinding bind(
            @NonNull View rootView) {
        int id;
        // Every failed lookup jumps out of this labeled block to one shared error path. id then
        // holds the id of the lookup that failed.
        missingId:
        {
            id = R.id.text;
            TextView text = rootView.findViewById(id);
            if (text == null) {
                break missingId;
            }

            // The root's type is first checked by this cast. A root that is not a
            // ViewFixedAspectRatio throws ClassCastException even when text was found.
            return new ViewChooseMaicAutogeneratorEventHeaderBinding((ViewFixedAspectRatio) rootView, text);
        }
        // The id name is resolved only on failure. The message then carries the full resource
        // name, such as package:id/text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
