/*
 * Binds the form_search_address layout, a LinearLayout root holding a Button and an EditText. The
 * inflate overloads create the tree and pass it to bind. bind checks both ids, then casts the root
 * and builds the binding, throwing a NullPointerException naming the first missing id.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.R;

public final class FormSearchAddressBinding {
    /**
     * This is a LinearLayout because bind casts the root; a different root class throws there.
     */
    @NonNull private final LinearLayout rootView;

    @NonNull public final Button btSearch;

    @NonNull public final EditText etZipCity;

    /** Convenience getter. Simply returns {@link #getRootLayout()}. */
    @SuppressWarnings("unused")
    @NonNull
    public View getRoot() {
        return getRootLayout();
    }

    private FormSearchAddressBinding(@NonNull LinearLayout rootView, @NonNull Button btSearch,
        @NonNull EditText etZipCity) {
        this.rootView = rootView;
        this.btSearch = btSearch;
        this.etZipCity = etZipCity;
    }

    @NonNull
    public LinearLayout getRootLayout() {
        return rootView;
    }

    @NonNull
    public static FormSearchAddressBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * If attachToParent is true, parent must be non-null for the addView call.
     */
    @NonNull
    public static FormSearchAddressBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.form_search_address, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * bt_search is looked up before et_zip_city. If both are missing, only bt_search is reported,
     * because the first break ends the search.
     */
    @NonNull
    public static FormSearchAddressBinding bind(@NonNull View rootView) {
        // id holds the last required view looked up, for the error message.
        int id;
        missingId: {
            id = R.id.bt_search;
            Button btSearch = rootView.findViewById(id);
            if (btSearch == null) {
                break missingId;
            }

            id = R.id.et_zip_city;
            EditText etZipCity = rootView.findViewById(id);
            if (etZipCity == null) {
                break missingId;
            }

            // This is reached only when both children were found; the root cast follows those
            // checks.
            return new FormSearchAddressBinding((LinearLayout) rootView, btSearch, etZipCity);
        }
        // The resource name, not the raw int, goes into the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
