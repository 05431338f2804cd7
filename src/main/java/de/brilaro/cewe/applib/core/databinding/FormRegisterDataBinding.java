/*
 * Binds the form_register_data layout, a LinearLayout root with eleven required children: one
 * CheckBox, five EditTexts and five LinearLayouts. The inflate overloads create the tree and
 * delegate to bind. bind finds each child by id, stops with a NullPointerException naming the
 * first missing one, and otherwise casts the root and builds an immutable binding. Callers then
 * read the public final fields directly; the root is available as a LinearLayout or as a View.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.R;

/**
 * Every field is final and non-null once construction succeeds, so callers need no null checks on
 * any of them.
 */
public final class FormRegisterDataBinding {
    /**
     * The root is held as a LinearLayout because of the cast in bind; any other root class throws
     * ClassCastException there.
     */
    @NonNull private final LinearLayout rootView;

    @NonNull public final CheckBox cbNewsletter;

    @NonNull public final EditText etConfirmPassword;

    @NonNull public final EditText etEmail;

    @NonNull public final EditText etFirstname;

    @NonNull public final EditText etLastname;

    @NonNull public final EditText etPassword;

    /**
     * bind looks up each of the LinearLayout fields separately from the EditText fields; nothing
     * in this code ties an et field to the vgroup field with a similar name.
     */
    @NonNull public final LinearLayout vgroupConfirmPassword;

    @NonNull public final LinearLayout vgroupEmail;

    @NonNull public final LinearLayout vgroupFirstname;

    @NonNull public final LinearLayout vgroupLastname;

    @NonNull public final LinearLayout vgroupPassword;

    /** Convenience getter. Simply returns {@link #getRootLayout()}. */
    @SuppressWarnings("unused")
    @NonNull
    public View getRoot() {
        return getRootLayout();
    }

    /**
     * The constructor is private, so the only way to get an instance is through bind, after its
     * checks.
     */
    private FormRegisterDataBinding(@NonNull LinearLayout rootView, @NonNull CheckBox cbNewsletter,
        @NonNull EditText etConfirmPassword, @NonNull EditText etEmail, @NonNull EditText etFirstname,
        @NonNull EditText etLastname, @NonNull EditText etPassword,
        @NonNull LinearLayout vgroupConfirmPassword, @NonNull LinearLayout vgroupEmail,
        @NonNull LinearLayout vgroupFirstname, @NonNull LinearLayout vgroupLastname,
        @NonNull LinearLayout vgroupPassword) {
        this.rootView = rootView;
        this.cbNewsletter = cbNewsletter;
        this.etConfirmPassword = etConfirmPassword;
        this.etEmail = etEmail;
        this.etFirstname = etFirstname;
        this.etLastname = etLastname;
        this.etPassword = etPassword;
        this.vgroupConfirmPassword = vgroupConfirmPassword;
        this.vgroupEmail = vgroupEmail;
        this.vgroupFirstname = vgroupFirstname;
        this.vgroupLastname = vgroupLastname;
        this.vgroupPassword = vgroupPassword;
    }

    @NonNull
    public LinearLayout getRootLayout() {
        return rootView;
    }

    /**
     * Passing no parent means the root's layout_ attributes are not applied and the view is left
     * detached.
     */
    @NonNull
    public static FormRegisterDataBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent is used for layout params even when not attaching. If attachToParent is true, parent
     * must not be null, since addView is called on it.
     */
    @NonNull
    public static FormRegisterDataBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.form_register_data, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The eleven lookups run in the order the fields are declared, and the first one that returns
     * null ends the search. For example, if et_email is absent, cb_newsletter and
     * et_confirm_password have already been found, id equals R.id.et_email at the break, and
     * et_firstname and the rest are never searched.
     */
    @NonNull
    public static FormRegisterDataBinding bind(@NonNull View rootView) {
        // id holds the last required view looked up, for the error message.
        int id;
        // Every break in this block lands on the lines after it. The return is the only success
        // exit, so those lines run only for a missing view.
        missingId: {
            id = R.id.cb_newsletter;
            CheckBox cbNewsletter = rootView.findViewById(id);
            if (cbNewsletter == null) {
                break missingId;
            }

            id = R.id.et_confirm_password;
            EditText etConfirmPassword = rootView.findViewById(id);
            if (etConfirmPassword == null) {
                break missingId;
            }

            id = R.id.et_email;
            EditText etEmail = rootView.findViewById(id);
            if (etEmail == null) {
                break missingId;
            }

            id = R.id.et_firstname;
            EditText etFirstname = rootView.findViewById(id);
            if (etFirstname == null) {
                break missingId;
            }

            id = R.id.et_lastname;
            EditText etLastname = rootView.findViewById(id);
            if (etLastname == null) {
                break missingId;
            }

            id = R.id.et_password;
            EditText etPassword = rootView.findViewById(id);
            if (etPassword == null) {
                break missingId;
            }

            id = R.id.vgroup_confirm_password;
            LinearLayout vgroupConfirmPassword = rootView.findViewById(id);
            if (vgroupConfirmPassword == null) {
                break missingId;
            }

            id = R.id.vgroup_email;
            LinearLayout vgroupEmail = rootView.findViewById(id);
            if (vgroupEmail == null) {
                break missingId;
            }

            id = R.id.vgroup_firstname;
            LinearLayout vgroupFirstname = rootView.findViewById(id);
            if (vgroupFirstname == null) {
                break missingId;
            }

            id = R.id.vgroup_lastname;
            LinearLayout vgroupLastname = rootView.findViewById(id);
            if (vgroupLastname == null) {
                break missingId;
            }

            id = R.id.vgroup_password;
            LinearLayout vgroupPassword = rootView.findViewById(id);
            if (vgroupPassword == null) {
                break missingId;
            }

            // This is reached only when all eleven views were found. The cast of the root happens
            // here, after the lookups.
            return new FormRegisterDataBinding((LinearLayout) rootView, cbNewsletter,
                    etConfirmPassword, etEmail, etFirstname, etLastname, etPassword,
                    vgroupConfirmPassword, vgroupEmail, vgroupFirstname, vgroupLastname,
                    vgroupPassword);
        }
        // getResourceName gives the package:type/entry form of the id, which makes the message
        // readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
