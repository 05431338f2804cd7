/*
 * Gives typed access to the views of the form_loyalty layout, whose root must be a LinearLayout.
 * The inflate overloads build the tree and pass it to bind. bind resolves eight required children
 * by id, then casts the root and constructs the binding, so every field of a returned instance is
 * non-null. The root is returned as a LinearLayout by getRootLayout and as a plain View by
 * getRoot.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.R;

public final class FormLoyaltyBinding {
    /**
     * This is typed as LinearLayout because bind casts the root. A root of another class fails
     * that cast with ClassCastException, but only after all child lookups have succeeded.
     */
    @NonNull private final LinearLayout rootView;

    @NonNull public final TextView explanationView;

    @NonNull public final TableRow idRow;

    @NonNull public final EditText pin;

    @NonNull public final TableRow pinRow;

    @NonNull public final EditText programId;

    @NonNull public final TextView programIdPrefix;

    @NonNull public final RadioButton radioButton;

    @NonNull public final RadioGroup radioButtons;

    /** Convenience getter. Simply returns {@link #getRootLayout()}. */
    @SuppressWarnings("unused")
    @NonNull
    public View getRoot() {
        return getRootLayout();
    }

    /**
     * Only bind calls this constructor, and only with views it has already found.
     */
    private FormLoyaltyBinding(@NonNull LinearLayout rootView, @NonNull TextView explanationView,
        @NonNull TableRow idRow, @NonNull EditText pin, @NonNull TableRow pinRow,
        @NonNull EditText programId, @NonNull TextView programIdPrefix,
        @NonNull RadioButton radioButton, @NonNull RadioGroup radioButtons) {
        this.rootView = rootView;
        this.explanationView = explanationView;
        this.idRow = idRow;
        this.pin = pin;
        this.pinRow = pinRow;
        this.programId = programId;
        this.programIdPrefix = programIdPrefix;
        this.radioButton = radioButton;
        this.radioButtons = radioButtons;
    }

    @NonNull
    public LinearLayout getRootLayout() {
        return rootView;
    }

    @NonNull
    public static FormLoyaltyBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent, the root's layout_ attributes are dropped and the view is not attached
        // anywhere.
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is false, parent only supplies layout params for the root. When it is
     * true, parent must be non-null or addView throws before bind runs.
     */
    @NonNull
    public static FormLoyaltyBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.form_loyalty, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups run from explanation_view to radio_buttons, and the first absent id ends the search.
     * For instance, if pin_row is missing, id still holds R.id.pin_row when the block is left, so
     * program_id and the ids after it are never looked up.
     */
    @NonNull
    public static FormLoyaltyBinding bind(@NonNull View rootView) {
        // id holds the last required view looked up, for the error message.
        int id;
        // A break jumps past the return to the throw, which is the only failure path.
        missingId: {
            id = R.id.explanation_view;
            TextView explanationView = rootView.findViewById(id);
            if (explanationView == null) {
                break missingId;
            }

            id = R.id.id_row;
            TableRow idRow = rootView.findViewById(id);
            if (idRow == null) {
                break missingId;
            }

            id = R.id.pin;
            EditText pin = rootView.findViewById(id);
            if (pin == null) {
                break missingId;
            }

            id = R.id.pin_row;
            TableRow pinRow = rootView.findViewById(id);
            if (pinRow == null) {
                break missingId;
            }

            id = R.id.program_id;
            EditText programId = rootView.findViewById(id);
            if (programId == null) {
                break missingId;
            }

            id = R.id.program_id_prefix;
            TextView programIdPrefix = rootView.findViewById(id);
            if (programIdPrefix == null) {
                break missingId;
            }

            id = R.id.radioButton;
            RadioButton radioButton = rootView.findViewById(id);
            if (radioButton == null) {
                break missingId;
            }

            id = R.id.radio_buttons;
            RadioGroup radioButtons = rootView.findViewById(id);
            if (radioButtons == null) {
                break missingId;
            }

            // The root cast comes after every lookup. A missing child is therefore reported before
            // a wrong root type is.
            return new FormLoyaltyBinding((LinearLayout) rootView, explanationView, idRow, pin,
                    pinRow, programId, programIdPrefix, radioButton, radioButtons);
        }
        // The full resource name, not the bare int, goes into the message so the missing view can
        // be identified from a log.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
