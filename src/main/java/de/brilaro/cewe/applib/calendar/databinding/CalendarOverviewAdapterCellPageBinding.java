package de.brilaro.cewe.applib.calendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.calendar.R;
import de.brilaro.uni_image.UniImage;

/**
 * Binds a LinearLayout root holding a UniImage (image) and a TextView (info_text). Both are
 * required.
 */
public final class CalendarOverviewAdapterCellPageBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final UniImage image;

    @NonNull
    public final TextView infoText;

    private CalendarOverviewAdapterCellPageBinding(@NonNull LinearLayout rootView,
            @NonNull UniImage image, @NonNull TextView infoText) {
        this.rootView = rootView;
        this.image = image;
        this.infoText = infoText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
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
    public static CalendarOverviewAdapterCellPageBinding inflate(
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
    public static CalendarOverviewAdapterCellPageBinding inflate(
            @NonNull LayoutInflater layoutInflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The root is inflated without attaching and added afterwards. With attachToParent true,
        // parent must be non-null, or addView throws NullPointerException.
        View root = layoutInflater.inflate(R.layout.calendar_overview_adapter_cell_page, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Binds the given {@code View} to a new {@code CalendarOverviewAdapterCellPageBinding}.
     *
     * @param rootView The view that must correspond to the root tag of the layout.
     * @throws NullPointerException if a required child view is missing.
     */
    @NonNull
    public static CalendarOverviewAdapterCellPageBinding bind(@NonNull View rootView) {
        int id;
        missingId:
        {
            // image is checked before info_text. When both are missing, only image is named in the
            // exception.
            id = R.id.image;
            // A view with this id that is not a UniImage throws ClassCastException on assignment
            // rather than reaching the missing-id path.
            UniImage image = rootView.findViewById(id);
            if (image == null) {
                break missingId;
            }

            id = R.id.info_text;
            TextView infoText = rootView.findViewById(id);
            if (infoText == null) {
                break missingId;
            }

            // The root is cast only after both children are found. A non-LinearLayout root throws
            // ClassCastException at this point.
            return new CalendarOverviewAdapterCellPageBinding((LinearLayout) rootView, image,
                    infoText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
