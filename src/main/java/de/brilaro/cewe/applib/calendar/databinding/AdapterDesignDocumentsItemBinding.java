package de.brilaro.cewe.applib.calendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.calendar.R;
import de.brilaro.cewe.applib.calendar.ui.task.editor.adapter.ViewDesignDocument;

import java.util.Objects;

/**
 * The layout's only bound view is its root, a ViewDesignDocument, so this binding has no child
 * fields.
 */
public final class AdapterDesignDocumentsItemBinding implements ViewBinding {
    @NonNull
    private final ViewDesignDocument rootView;

    private AdapterDesignDocumentsItemBinding(@NonNull ViewDesignDocument rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public ViewDesignDocument getRoot() {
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
    public static AdapterDesignDocumentsItemBinding inflate(@NonNull LayoutInflater layoutInflater) {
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
    public static AdapterDesignDocumentsItemBinding inflate(@NonNull LayoutInflater layoutInflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches. If attachToParent is true, parent must be non-null or addView
        // throws NullPointerException.
        View root = layoutInflater.inflate(R.layout.adapter_design_documents_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Binds the given {@code View}, which is the root of the layout, to a new
     * {@code AdapterDesignDocumentsItemBinding}.
     *
     * @param rootView The view that must correspond to the root tag of the layout.
     */
    @NonNull
    public static AdapterDesignDocumentsItemBinding bind(@NonNull View rootView) {
        // This is the only null check, since no child is looked up. A root of another class fails
        // the following cast with ClassCastException.
        Objects.requireNonNull(rootView, "rootView");
        return new AdapterDesignDocumentsItemBinding((ViewDesignDocument) rootView);
    }
}
