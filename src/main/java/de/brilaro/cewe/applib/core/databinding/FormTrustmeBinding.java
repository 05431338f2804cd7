/*
 * Binds the form_trustme layout: a LinearLayout root with a CheckBox and two required LinearLayout
 * children. The inflate overloads build the tree and delegate to bind. bind finds the three
 * children in order, throws a NullPointerException naming the first missing id, and otherwise
 * casts the root and returns an instance whose fields are all non-null.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.R;

public final class FormTrustmeBinding {
    /**
     * This is typed as LinearLayout because bind casts the root to that class.
     */
    @NonNull private final LinearLayout rootView;

    @NonNull public final CheckBox cbTrustme;

    /**
     * Both inner layouts are required: bind fails if either id is absent, even though callers may
     * only use the checkbox.
     */
    @NonNull public final LinearLayout linearLayout1;

    @NonNull public final LinearLayout linearLayout2;

    /** Convenience getter. Simply returns {@link #getRootLayout()}. */
    @SuppressWarnings("unused")
    @NonNull
    public View getRoot() {
        return getRootLayout();
    }

    private FormTrustmeBinding(@NonNull LinearLayout rootView, @NonNull CheckBox cbTrustme,
        @NonNull LinearLayout linearLayout1, @NonNull LinearLayout linearLayout2) {
        this.rootView = rootView;
        this.cbTrustme = cbTrustme;
        this.linearLayout1 = linearLayout1;
        this.linearLayout2 = linearLayout2;
    }

    @NonNull
    public LinearLayout getRootLayout() {
        return rootView;
    }

    @NonNull
    public static FormTrustmeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent shapes the root's layout params; it must be non-null when attachToParent is true, or
     * addView throws.
     */
    @NonNull
    public static FormTrustmeBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.form_trustme, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The order is cb_trustme, then linearLayout1, then linearLayout2. If only linearLayout2 is
     * missing, the first two lookups succeed and the message names linearLayout2.
     */
    @NonNull
    public static FormTrustmeBinding bind(@NonNull View rootView) {
        // id holds the last required view looked up, for the error message.
        int id;
        missingId: {
            id = R.id.cb_trustme;
            CheckBox cbTrustme = rootView.findViewById(id);
            if (cbTrustme == null) {
                break missingId;
            }

            id = R.id.linearLayout1;
            LinearLayout linearLayout1 = rootView.findViewById(id);
            if (linearLayout1 == null) {
                break missingId;
            }

            id = R.id.linearLayout2;
            LinearLayout linearLayout2 = rootView.findViewById(id);
            if (linearLayout2 == null) {
                break missingId;
            }

            // The root cast runs only after all three lookups succeed, so a missing child is
            // reported ahead of a wrong root type.
            return new FormTrustmeBinding((LinearLayout) rootView, cbTrustme, linearLayout1,
                    linearLayout2);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
