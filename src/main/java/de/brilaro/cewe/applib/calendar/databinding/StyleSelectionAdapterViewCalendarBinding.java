package de.brilaro.cewe.applib.calendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.calendar.R;
import de.brilaro.cewe.applib.core.ui.task.styleselection.SelectionIconView;
import de.brilaro.uni_image.UniImage;

/**
 * Binds a ConstraintLayout root with seven required descendants. previewViewRoot is the root
 * itself.
 */
public final class StyleSelectionAdapterViewCalendarBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final LinearLayout designFeatures;

    @NonNull
    public final TextView designId;

    @NonNull
    public final View horizontalDivider;

    @NonNull
    public final LinearLayout infoBar;

    @NonNull
    public final ImageView placeholder;

    @NonNull
    public final UniImage previewView;

    @NonNull
    public final ConstraintLayout previewViewRoot;

    @NonNull
    public final SelectionIconView selectionIcon;

    private StyleSelectionAdapterViewCalendarBinding(@NonNull ConstraintLayout rootView,
            @NonNull LinearLayout designFeatures, @NonNull TextView designId,
            @NonNull View horizontalDivider, @NonNull LinearLayout infoBar,
            @NonNull ImageView placeholder, @NonNull UniImage previewView,
            @NonNull ConstraintLayout previewViewRoot, @NonNull SelectionIconView selectionIcon) {
        this.rootView = rootView;
        this.designFeatures = designFeatures;
        this.designId = designId;
        this.horizontalDivider = horizontalDivider;
        this.infoBar = infoBar;
        this.placeholder = placeholder;
        this.previewView = previewView;
        this.previewViewRoot = previewViewRoot;
        this.selectionIcon = selectionIcon;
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
    public static StyleSelectionAdapterViewCalendarBinding inflate(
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
    public static StyleSelectionAdapterViewCalendarBinding inflate(
            @NonNull LayoutInflater layoutInflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The root is inflated detached and added afterwards. With attachToParent true, parent
        // must be non-null or addView throws NullPointerException.
        View root = layoutInflater.inflate(R.layout.style_selection_adapter_view_calendar, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Binds the given {@code View} to a new {@code StyleSelectionAdapterViewCalendarBinding}.
     *
     * @param rootView The view that must correspond to the root tag of the layout.
     * @throws NullPointerException if a required child view is missing.
     */
    @NonNull
    public static StyleSelectionAdapterViewCalendarBinding bind(@NonNull View rootView) {
        int id;
        missingId:
        {
            // Lookups run in field order and stop at the first missing id. Only that id is
            // reported, even if later ones are missing too.
            id = R.id.designFeatures;
            LinearLayout designFeatures = rootView.findViewById(id);
            if (designFeatures == null) {
                break missingId;
            }

            id = R.id.designId;
            TextView designId = rootView.findViewById(id);
            if (designId == null) {
                break missingId;
            }

            // horizontalDivider is typed as a plain View, so a view of any class with this id is
            // accepted.
            id = R.id.horizontalDivider;
            View horizontalDivider = rootView.findViewById(id);
            if (horizontalDivider == null) {
                break missingId;
            }

            id = R.id.infoBar;
            LinearLayout infoBar = rootView.findViewById(id);
            if (infoBar == null) {
                break missingId;
            }

            id = R.id.placeholder;
            ImageView placeholder = rootView.findViewById(id);
            if (placeholder == null) {
                break missingId;
            }

            id = R.id.previewView;
            // A view with this id that is not a UniImage throws ClassCastException on assignment,
            // not the missing-view exception.
            UniImage previewView = rootView.findViewById(id);
            if (previewView == null) {
                break missingId;
            }

            // previewViewRoot is the root itself, never looked up. It always equals getRoot(). A
            // non-ConstraintLayout root throws ClassCastException here, before selectionIcon is
            // checked.
            ConstraintLayout previewViewRoot = (ConstraintLayout) rootView;

            id = R.id.selectionIcon;
            SelectionIconView selectionIcon = rootView.findViewById(id);
            if (selectionIcon == null) {
                break missingId;
            }

            return new StyleSelectionAdapterViewCalendarBinding((ConstraintLayout) rootView,
                    designFeatures, designId, horizontalDivider, infoBar, placeholder, previewView,
                    previewViewRoot, selectionIcon);
        }
        // Every lookup sets id before its null check, so this names exactly the view that was not
        // found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
