package de.brilaro.cewe.applib.calendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.calendar.R;
import de.brilaro.cewe.applib.core.ui.views.editor.FadeoutButtonEditOverview;
import de.brilaro.cewe.grendelppm.TextureViewWidget;

/**
 * Binds a RelativeLayout root with four required descendants. oPreviewFrame is the root itself.
 */
public final class SimpleOverviewBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final FadeoutButtonEditOverview editButton;

    @NonNull
    public final ImageView oPreviewEditButton;

    @NonNull
    public final RelativeLayout oPreviewFrame;

    @NonNull
    public final TextureViewWidget oPreviewRenderView;

    @NonNull
    public final TextView oTapEditText;

    private SimpleOverviewBinding(@NonNull RelativeLayout rootView,
            @NonNull FadeoutButtonEditOverview editButton,
            @NonNull ImageView oPreviewEditButton, @NonNull RelativeLayout oPreviewFrame,
            @NonNull TextureViewWidget oPreviewRenderView, @NonNull TextView oTapEditText) {
        this.rootView = rootView;
        this.editButton = editButton;
        this.oPreviewEditButton = oPreviewEditButton;
        this.oPreviewFrame = oPreviewFrame;
        this.oPreviewRenderView = oPreviewRenderView;
        this.oTapEditText = oTapEditText;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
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
    public static SimpleOverviewBinding inflate(@NonNull LayoutInflater layoutInflater) {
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
    public static SimpleOverviewBinding inflate(@NonNull LayoutInflater layoutInflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches. attachToParent true therefore needs a non-null parent, or
        // addView throws NullPointerException.
        View root = layoutInflater.inflate(R.layout.simple_overview, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Binds the given {@code View} to a new {@code SimpleOverviewBinding}.
     *
     * @param rootView The view that must correspond to the root tag of the layout.
     * @throws NullPointerException if a required child view is missing.
     */
    @NonNull
    public static SimpleOverviewBinding bind(@NonNull View rootView) {
        int id;
        missingId:
        {
            // Lookups stop at the first missing view. With several missing, only the earliest in
            // this order is reported.
            id = R.id.edit_button;
            FadeoutButtonEditOverview editButton = rootView.findViewById(id);
            if (editButton == null) {
                break missingId;
            }

            id = R.id.o_preview_edit_button;
            ImageView oPreviewEditButton = rootView.findViewById(id);
            if (oPreviewEditButton == null) {
                break missingId;
            }

            // oPreviewFrame is the root, not a looked-up child. It always equals getRoot() and
            // never triggers the missing-id path. A non-RelativeLayout root throws
            // ClassCastException here.
            RelativeLayout oPreviewFrame = (RelativeLayout) rootView;

            id = R.id.o_preview_render_view;
            // A view with this id that is not a TextureViewWidget throws ClassCastException, not
            // the missing-view exception.
            TextureViewWidget oPreviewRenderView = rootView.findViewById(id);
            if (oPreviewRenderView == null) {
                break missingId;
            }

            id = R.id.o_tap_edit_text;
            TextView oTapEditText = rootView.findViewById(id);
            if (oTapEditText == null) {
                break missingId;
            }

            return new SimpleOverviewBinding((RelativeLayout) rootView, editButton,
                    oPreviewEditButton, oPreviewFrame, oPreviewRenderView, oTapEditText);
        }
        // The id assigned just before the failed lookup is turned into its resource name for the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
