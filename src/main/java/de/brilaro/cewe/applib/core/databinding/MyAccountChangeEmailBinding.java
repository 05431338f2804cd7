/*
 * Wraps the my_account_change_email layout, giving typed references to a save button with a
 * loading indicator, two text views and three text inputs with hints. inflate builds the tree from
 * the layout resource and delegates to bind; bind can also be called on a tree inflated elsewhere.
 * bind finds each of the six children by id in field order and stores them in final fields. The
 * first missing child makes bind throw with that id's name, so a returned binding never holds a
 * null view.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.form.ButtonWithLoadingIndicator;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;

/**
 * A {@link ViewBinding} for {@code layout/my_account_change_email.xml}
 */
public final class MyAccountChangeEmailBinding implements ViewBinding {
    /**
     * Exposed through getRoot, which returns it typed as LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ButtonWithLoadingIndicator btnSave;

    @NonNull
    public final AppCompatTextView currentEmailHint;

    @NonNull
    public final AppCompatTextView edCurrentEmail;

    @NonNull
    public final TextInputWithHint edCurrentPw;

    @NonNull
    public final TextInputWithHint edEmail;

    @NonNull
    public final TextInputWithHint edEmailRepeat;

    /**
     * Private: construction goes through bind, which checks every view first.
     */
    private MyAccountChangeEmailBinding(@NonNull LinearLayout rootView,
                                        @NonNull ButtonWithLoadingIndicator btnSave,
                                        @NonNull AppCompatTextView currentEmailHint,
                                        @NonNull AppCompatTextView edCurrentEmail,
                                        @NonNull TextInputWithHint edCurrentPw,
                                        @NonNull TextInputWithHint edEmail,
                                        @NonNull TextInputWithHint edEmailRepeat) {
        this.rootView = rootView;
        this.btnSave = btnSave;
        this.currentEmailHint = currentEmailHint;
        this.edCurrentEmail = edCurrentEmail;
        this.edCurrentPw = edCurrentPw;
        this.edEmail = edEmail;
        this.edEmailRepeat = edEmailRepeat;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MyAccountChangeEmailBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent means no layout params from a container, so the root's layout_ attributes are
        // ignored until the caller places the view.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MyAccountChangeEmailBinding inflate(@NonNull LayoutInflater inflater,
                                                      @Nullable ViewGroup parent,
                                                      boolean attachToParent) {
        // The parent is given only for layout params; the view is added to it below only when
        // attachToParent is true, and then parent must be non-null.
        View root = inflater.inflate(R.layout.my_account_change_email, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MyAccountChangeEmailBinding bind(@NonNull View rootView) {
        // Records which id is being searched; a break keeps the failing id for the error message
        // after the block.
        int id;
        missingId: {
            // btn_save is an id shared with other layouts, but findViewById searches only
            // rootView's own tree, so only this layout's button can be found.
            id = R.id.btn_save;
            ButtonWithLoadingIndicator btnSave = rootView.findViewById(id);
            if (btnSave == null) {
                break missingId;
            }

            id = R.id.current_email_hint;
            AppCompatTextView currentEmailHint = rootView.findViewById(id);
            if (currentEmailHint == null) {
                break missingId;
            }

            id = R.id.ed_current_email;
            AppCompatTextView edCurrentEmail = rootView.findViewById(id);
            if (edCurrentEmail == null) {
                break missingId;
            }

            // Example: if ed_current_pw is absent, the first three lookups succeed, id stays at
            // ed_current_pw, and ed_email and ed_email_repeat are never searched before the
            // exception names ed_current_pw.
            id = R.id.ed_current_pw;
            TextInputWithHint edCurrentPw = rootView.findViewById(id);
            if (edCurrentPw == null) {
                break missingId;
            }

            id = R.id.ed_email;
            TextInputWithHint edEmail = rootView.findViewById(id);
            if (edEmail == null) {
                break missingId;
            }

            id = R.id.ed_email_repeat;
            TextInputWithHint edEmailRepeat = rootView.findViewById(id);
            if (edEmailRepeat == null) {
                break missingId;
            }

            // Reached only when all six lookups succeeded; the root must be a LinearLayout for the
            // cast to pass.
            return new MyAccountChangeEmailBinding((LinearLayout) rootView, btnSave, currentEmailHint, edCurrentEmail, edCurrentPw,
                    edEmail, edEmailRepeat);
        }
        // getResourceName yields the package:type/entry form of the failing id, so the message
        // names the view the layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
