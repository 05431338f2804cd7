/*
 * Gives callers typed access to the views of the form_login layout, so they do not repeat id
 * lookups. Either inflate overload builds the view tree and passes it to bind, or a caller hands
 * an existing tree straight to bind. bind looks up each child by id and calls the private
 * constructor only after every required lookup has succeeded. Two scroll views are fetched without
 * a check and may be null. The root is kept as a plain View and never cast, so any root view type
 * is accepted.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;

/**
 * Every field is final and set once, so a binding stays tied to the tree it was built from; a new
 * tree needs a new call to bind.
 */
public final class FormLoginBinding {
    /**
     * The declared type of each field below is what bind assigns its findViewById result to. A
     * view with the right id but a different class therefore fails in bind with
     * ClassCastException.
     */
    @NonNull
    private final View rootView;

    @NonNull
    public final TextView advText;

    @NonNull
    public final TextInputWithHint email;

    @NonNull
    public final LinearLayout footerFrame;

    @NonNull
    public final TextView footerHeadline;

    @NonNull
    public final TextView forgotPassword;

    /**
     * This is null when the bound tree has no view with this id. Callers must check it before use;
     * bind guarantees only the NonNull fields.
     */
    @Nullable
    public final ScrollView fullScaffoldScrollview;

    @NonNull
    public final TextView headerText;

    @NonNull
    public final Button loginButton;

    @NonNull
    public final LinearLayout mainFrame;

    /**
     * Like fullScaffoldScrollview, this may be null; nothing in bind requires it.
     */
    @Nullable
    public final ScrollView mainFrameScaffoldScrollview;

    @NonNull
    public final TextInputWithHint password;

    @NonNull
    public final TextView registerButton;

    @NonNull
    public final CheckBox rememeberme;

    /**
     * The constructor is private, so instances come only from bind, which has already checked each
     * NonNull argument.
     */
    private FormLoginBinding(@NonNull View rootView, @NonNull TextView advText,
            @NonNull TextInputWithHint email, @NonNull LinearLayout footerFrame,
            @NonNull TextView footerHeadline, @NonNull TextView forgotPassword,
            @Nullable ScrollView fullScaffoldScrollview, @NonNull TextView headerText,
            @NonNull Button loginButton, @NonNull LinearLayout mainFrame,
            @Nullable ScrollView mainFrameScaffoldScrollview, @NonNull TextInputWithHint password,
            @NonNull TextView registerButton, @NonNull CheckBox rememeberme) {
        this.rootView = rootView;
        this.advText = advText;
        this.email = email;
        this.footerFrame = footerFrame;
        this.footerHeadline = footerHeadline;
        this.forgotPassword = forgotPassword;
        this.fullScaffoldScrollview = fullScaffoldScrollview;
        this.headerText = headerText;
        this.loginButton = loginButton;
        this.mainFrame = mainFrame;
        this.mainFrameScaffoldScrollview = mainFrameScaffoldScrollview;
        this.password = password;
        this.registerButton = registerButton;
        this.rememeberme = rememeberme;
    }

    @NonNull
    public View getRoot() {
        return rootView;
    }

    /**
     * With no parent, the inflater ignores the root's layout_ attributes and leaves the view
     * detached; the caller must add getRoot to a hierarchy itself.
     */
    @NonNull
    public static FormLoginBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater receives parent with attach set to false, so the root gets layout params built
     * for that parent. addView then attaches it only on request. If attachToParent is true, parent
     * must be non-null or addView throws. If bind then fails, the view is already in parent.
     */
    @NonNull
    public static FormLoginBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.form_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Children are looked up in a fixed order and the search stops at the first absent one. For
     * example, if adv_text is found but email is not, the break leaves id at R.id.email, the later
     * ids are never looked up, and the exception names email.
     */
    @NonNull
    public static FormLoginBinding bind(@NonNull View rootView) {
        // id holds the last required view looked up, for the error message.
        int id;
        // The labeled block sends every failed lookup to the single throw below. The return inside
        // is the only way out on success, so the code after the block runs only when a required
        // view is missing.
        missingId: {
            id = R.id.adv_text;
            TextView advText = rootView.findViewById(id);
            if (advText == null) {
                break missingId;
            }

            id = R.id.email;
            TextInputWithHint email = rootView.findViewById(id);
            if (email == null) {
                break missingId;
            }

            id = R.id.footer_frame;
            LinearLayout footerFrame = rootView.findViewById(id);
            if (footerFrame == null) {
                break missingId;
            }

            id = R.id.footer_headline;
            TextView footerHeadline = rootView.findViewById(id);
            if (footerHeadline == null) {
                break missingId;
            }

            id = R.id.forgot_password;
            TextView forgotPassword = rootView.findViewById(id);
            if (forgotPassword == null) {
                break missingId;
            }

            // Optional view, may be absent in some layout variants.
            ScrollView fullScaffoldScrollview = rootView.findViewById(R.id.full_scaffold_scrollview);

            id = R.id.header_text;
            TextView headerText = rootView.findViewById(id);
            if (headerText == null) {
                break missingId;
            }

            id = R.id.login_button;
            Button loginButton = rootView.findViewById(id);
            if (loginButton == null) {
                break missingId;
            }

            id = R.id.main_frame;
            LinearLayout mainFrame = rootView.findViewById(id);
            if (mainFrame == null) {
                break missingId;
            }

            // Optional view, may be absent in some layout variants.
            ScrollView mainFrameScaffoldScrollview = rootView.findViewById(R.id.main_frame_scaffold_scrollview);

            id = R.id.password;
            TextInputWithHint password = rootView.findViewById(id);
            if (password == null) {
                break missingId;
            }

            id = R.id.register_button;
            TextView registerButton = rootView.findViewById(id);
            if (registerButton == null) {
                break missingId;
            }

            id = R.id.rememeberme;
            CheckBox rememeberme = rootView.findViewById(id);
            if (rememeberme == null) {
                break missingId;
            }

            // This is reached only after all eleven required lookups have returned non-null views.
            return new FormLoginBinding(rootView, advText, email, footerFrame,
                    footerHeadline, forgotPassword, fullScaffoldScrollview, headerText, loginButton,
                    mainFrame, mainFrameScaffoldScrollview, password, registerButton, rememeberme);
        }
        // getResourceName turns the numeric id into its full package:type/entry name, so the
        // message names the view the layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
