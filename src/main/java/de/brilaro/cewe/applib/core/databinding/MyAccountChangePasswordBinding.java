/*
 * Wraps the my_account_change_password layout, giving typed references to a save button with a
 * loading indicator, three text inputs with hints and a password-strength view. inflate builds the
 * tree from the layout resource and delegates to bind; bind also works on a tree inflated
 * elsewhere. bind resolves the five children by id in field order and keeps them in final fields.
 * The first missing child ends binding with an exception that names its id, so no partly filled
 * binding is returned.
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
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;
import de.brilaro.cewe.applib.core.ui.form.ViewPasswordStrength;

/**
 * A {@link ViewBinding} for {@code layout/my_account_change_password.xml}
 */
public final class MyAccountChangePasswordBinding implements ViewBinding {
    /**
     * Reached through getRoot, which returns it as a LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ButtonWithLoadingIndicator btnSave;

    @NonNull
    public final TextInputWithHint edCurrentPw;

    @NonNull
    public final TextInputWithHint edNewPw;

    @NonNull
    public final TextInputWithHint edNewPwRepeat;

    @NonNull
    public final ViewPasswordStrength pwStrength;

    /**
     * Private so construction goes through bind, which checks each view for null first.
     */
    private MyAccountChangePasswordBinding(@NonNull LinearLayout rootView,
                                           @NonNull ButtonWithLoadingIndicator btnSave,
                                           @NonNull TextInputWithHint edCurrentPw,
                                           @NonNull TextInputWithHint edNewPw,
                                           @NonNull TextInputWithHint edNewPwRepeat,
                                           @NonNull ViewPasswordStrength pwStrength) {
        this.rootView = rootView;
        this.btnSave = btnSave;
        this.edCurrentPw = edCurrentPw;
        this.edNewPw = edNewPw;
        this.edNewPwRepeat = edNewPwRepeat;
        this.pwStrength = pwStrength;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MyAccountChangePasswordBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent means the root's layout_ attributes are ignored until the caller adds the view
        // to a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MyAccountChangePasswordBinding inflate(@NonNull LayoutInflater inflater,
                                                         @Nullable ViewGroup parent,
                                                         boolean attachToParent) {
        // The parent is passed only for layout params; adding happens below when attachToParent is
        // true and then needs a non-null parent.
        View root = inflater.inflate(R.layout.my_account_change_password, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MyAccountChangePasswordBinding bind(@NonNull View rootView) {
        // Holds the id being searched so a break leaves the failing id for the error message.
        int id;
        missingId: {
            // btn_save is an id shared with other layouts; findViewById searches only rootView's
            // tree, so it cannot return another screen's button.
            id = R.id.btn_save;
            ButtonWithLoadingIndicator btnSave = rootView.findViewById(id);
            if (btnSave == null) {
                break missingId;
            }

            id = R.id.ed_current_pw;
            TextInputWithHint edCurrentPw = rootView.findViewById(id);
            if (edCurrentPw == null) {
                break missingId;
            }

            id = R.id.ed_new_pw;
            TextInputWithHint edNewPw = rootView.findViewById(id);
            if (edNewPw == null) {
                break missingId;
            }

            // Example: if ed_new_pw_repeat is absent, the first three lookups succeed, id stays at
            // ed_new_pw_repeat, pw_strength is never searched, and the exception names
            // ed_new_pw_repeat.
            id = R.id.ed_new_pw_repeat;
            TextInputWithHint edNewPwRepeat = rootView.findViewById(id);
            if (edNewPwRepeat == null) {
                break missingId;
            }

            id = R.id.pw_strength;
            ViewPasswordStrength pwStrength = rootView.findViewById(id);
            if (pwStrength == null) {
                break missingId;
            }

            // Reached only when all five lookups succeeded; the cast needs the root to be a
            // LinearLayout.
            return new MyAccountChangePasswordBinding((LinearLayout) rootView, btnSave, edCurrentPw,
                    edNewPw, edNewPwRepeat, pwStrength);
        }
        // getResourceName turns the id into package:type/entry form for a readable message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
