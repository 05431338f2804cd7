/*
 * Wraps the my_account_delete_account layout, giving typed references to a delete button with a
 * loading indicator and an HTML-capable description text view. inflate builds the tree from the
 * layout resource and hands it to bind, which can also be called on an existing tree. bind looks
 * up the two children by id, button first, and throws with the missing id's name if either is
 * absent.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.form.ButtonWithLoadingIndicator;
import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;

/**
 * A {@link ViewBinding} for {@code layout/my_account_delete_account.xml}
 */
public final class MyAccountDeleteAccountBinding implements ViewBinding {
    /**
     * Exposed through getRoot, typed as LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ButtonWithLoadingIndicator btnDelete;

    @NonNull
    public final HtmlTextView description;

    /**
     * Private: only bind creates instances, after both views were found.
     */
    private MyAccountDeleteAccountBinding(@NonNull LinearLayout rootView,
                                          @NonNull ButtonWithLoadingIndicator btnDelete,
                                          @NonNull HtmlTextView description) {
        this.rootView = rootView;
        this.btnDelete = btnDelete;
        this.description = description;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MyAccountDeleteAccountBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent means no container layout params, so the root's layout_ attributes have no
        // effect until the caller adds the view.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MyAccountDeleteAccountBinding inflate(@NonNull LayoutInflater inflater,
                                                        @Nullable ViewGroup parent,
                                                        boolean attachToParent) {
        // The parent only provides layout params here; the add below runs when attachToParent is
        // true and then requires a non-null parent.
        View root = inflater.inflate(R.layout.my_account_delete_account, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MyAccountDeleteAccountBinding bind(@NonNull View rootView) {
        // Keeps the id of the current lookup; a break leaves the failing id for the message after
        // the block.
        int id;
        missingId: {
            id = R.id.btn_delete;
            ButtonWithLoadingIndicator btnDelete = rootView.findViewById(id);
            if (btnDelete == null) {
                break missingId;
            }

            // Example: if btn_delete is found but description is absent, id stays at description
            // and the exception reports it.
            id = R.id.description;
            HtmlTextView description = rootView.findViewById(id);
            if (description == null) {
                break missingId;
            }

            // Reached only when both views were found; the root must be a LinearLayout for this
            // cast to succeed.
            return new MyAccountDeleteAccountBinding((LinearLayout) rootView, btnDelete,
                    description);
        }
        // Converts the failing id to its package:type/entry name so the message shows which view
        // is missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
