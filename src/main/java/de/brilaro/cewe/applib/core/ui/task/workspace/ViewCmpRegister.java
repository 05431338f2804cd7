/*
 * Builds the cloud registration form in code, each field or spinner under its own label in
 * constructor order, followed by the two link texts and the register button. The class only holds
 * and checks input. The caller sets the listeners for the links and the button, reads values
 * through the getters, and runs formValidates before sending. It then passes any refusal from the
 * service to markInvalidFields, which marks a field or calls the error runnable. Spinner positions
 * become keys through parallel string arrays.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.sources.SourceCWCloud;

/**
 * The registration form of the cloud source: salutation, first and last name, e-mail, password and
 * the language of the account, links to the terms and the privacy policy, and the register button.
 */
public class ViewCmpRegister extends LinearLayout {
	/**
	 * The minimum that formValidates asks for, also inserted into its error text.
	 */
	private static final int MIN_PASSWORD_LENGTH = 8;

	private final Spinner mSalutation;
	private final EditText mFirstName;
	private final EditText mLastName;
	private final EditText mEmail;
	private final EditText mPassword;
	private final Spinner mLanguage;
	private final TextView mAGB;
	private final TextView mPrivacy;
	private final Button mRegister;
	/**
	 * Null until setOnErrorListener runs; until then the default branch of markInvalidFields does
	 * nothing.
	 */
	private Runnable mOnError;

	public ViewCmpRegister(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// The same padding surrounds the form and spaces the two links.
		int pad = UIProperties.GetPadding();
		setPadding(pad, pad, pad, pad);

		mSalutation = addSpinner(R.string.cmp_register_salutation, R.array.cmp_register_salutations);
		mFirstName = addField(R.string.cmp_register_firstname, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		mLastName = addField(R.string.cmp_register_lastname, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		mEmail = addField(R.string.cmp_register_email, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		mPassword = addField(R.string.cmp_register_password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mLanguage = addSpinner(R.string.cmp_register_language, R.array.cmp_register_languages);

		mAGB = new TextView(context);
		mAGB.setText(R.string.tabs_agb);
		mAGB.setTextColor(getResources().getColor(R.color.href));
		mAGB.setPadding(0, pad, 0, 0);
		addView(mAGB);
		mPrivacy = new TextView(context);
		mPrivacy.setText(R.string.tabs_privacy_policy);
		mPrivacy.setTextColor(getResources().getColor(R.color.href));
		mPrivacy.setPadding(0, pad, 0, pad);
		addView(mPrivacy);

		mRegister = new Button(context);
		mRegister.setText(R.string.button_register);
		addView(mRegister);
	}

	/**
	 * Adds a label and a single-line field below it, then returns the field; the order of calls
	 * sets the order on screen.
	 */
	private EditText addField(int label, int inputType) {
		TextView text = new TextView(getContext());
		text.setText(label);
		addView(text);
		EditText edit = new EditText(getContext());
		edit.setSingleLine(true);
		edit.setInputType(inputType);
		addView(edit);
		return edit;
	}

	private Spinner addSpinner(int label, int entries) {
		TextView text = new TextView(getContext());
		text.setText(label);
		addView(text);
		Spinner spinner = new Spinner(getContext());
		// The entries come from the array resource, and the selected position later indexes the
		// matching keys array.
		spinner.setAdapter(ArrayAdapter.createFromResource(getContext(), entries, android.R.layout.simple_spinner_dropdown_item));
		addView(spinner);
		return spinner;
	}

	public void setEmail(String email) {
		mEmail.setText(email);
	}

	public String getEmail() {
		// Trimmed, so surrounding spaces don't fail the pattern check.
		return mEmail.getText().toString().trim();
	}

	public void setPassword(String password) {
		mPassword.setText(password);
	}

	public String getPassword() {
		// Not trimmed, so spaces count toward the length.
		return mPassword.getText().toString();
	}

	public String getFirstName() {
		return mFirstName.getText().toString().trim();
	}

	public String getLastName() {
		return mLastName.getText().toString().trim();
	}

	/**
	 * The salutation's key as the cloud service takes it (e.g. "MR").
	 */
	public String getSelectedSalutation() {
		// Needs the salutation and key arrays in the same order: position 0 reads key 0, and a
		// shorter keys array throws ArrayIndexOutOfBoundsException.
		return getResources().getStringArray(R.array.cmp_register_salutation_keys)[mSalutation.getSelectedItemPosition()];
	}

	/**
	 * The chosen language as an IETF tag (e.g. "de-DE").
	 */
	public String getSelectedLanguageTag() {
		// The same parallel-array rule, with the language and tag arrays.
		return getResources().getStringArray(R.array.cmp_register_language_tags)[mLanguage.getSelectedItemPosition()];
	}

	public void setAGBViewListener(View.OnClickListener listener) {
		mAGB.setOnClickListener(listener);
	}

	public void setPrivacyViewListener(View.OnClickListener listener) {
		mPrivacy.setOnClickListener(listener);
	}

	public void setRegisterButtonListener(View.OnClickListener listener) {
		mRegister.setOnClickListener(listener);
	}

	/**
	 * Run when the service refuses the registration for a reason no field can mend.
	 */
	public void setOnErrorListener(Runnable onError) {
		mOnError = onError;
	}

	/**
	 * Checks every field and marks the wrong ones; true when all are fine.
	 */
	public boolean formValidates() {
		// Every check runs even after a failure, so all wrong fields are marked in one pass.
		boolean valid = true;
		if (getFirstName().isEmpty()) {
			// "1" goes into the message as the least number of characters.
			mFirstName.setError(getContext().getString(R.string.form_address_shortfirstname, "1"));
			valid = false;
		}
		if (getLastName().isEmpty()) {
			mLastName.setError(getContext().getString(R.string.form_address_shortlastname, "1"));
			valid = false;
		}
		// Uses Android's e-mail pattern; an empty address fails it too.
		if (!Patterns.EMAIL_ADDRESS.matcher(getEmail()).matches()) {
			mEmail.setError(getContext().getString(R.string.form_register_entermail));
			valid = false;
		}
		if (getPassword().isEmpty()) {
			mPassword.setError(getContext().getString(R.string.form_register_nopassword));
			valid = false;
		} else if (getPassword().length() < MIN_PASSWORD_LENGTH) {
			mPassword.setError(getContext().getString(R.string.form_register_shortpassword, String.valueOf(MIN_PASSWORD_LENGTH)));
			valid = false;
		}
		return valid;
	}

	/**
	 * Marks the field the service's refusal is about; a refusal about no field ends the
	 * registration through the error listener.
	 */
	public void markInvalidFields(SourceCWCloud.DlgType type) {
		// A null type throws NullPointerException, as any switch on a null enum does.
		switch (type) {
			case PASSWORD_TOO_WEAK:
				mPassword.setError(getContext().getString(R.string.password_strength_hint));
				mPassword.requestFocus();
				break;
			case LOGIN_ALREADY_TAKEN:
			// These three refusals all point at the e-mail field.
			case LOGIN_NOT_CONFIRMED:
			case EMAIL_INVALID:
				mEmail.setError(getContext().getString(R.string.form_register_entermail));
				mEmail.requestFocus();
				break;
			// The name taken is reported on the first name field.
			case NICKNAME_ALREADY_TAKEN:
				mFirstName.setError(getContext().getString(R.string.cmp_register_name_taken));
				mFirstName.requestFocus();
				break;
			// Marks both fields without moving focus.
			case WRONG_CREDENTIALS:
				mEmail.setError(getContext().getString(R.string.form_register_entermail));
				mPassword.setError(getContext().getString(R.string.form_register_nopassword));
				break;
			// Every other refusal type lands here.
			default:
				if (mOnError != null) {
					mOnError.run();
				}
				break;
		}
	}
}
