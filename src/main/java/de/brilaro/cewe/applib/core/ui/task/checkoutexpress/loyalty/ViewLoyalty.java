/*
 * Builds the checkout form where the user picks one loyalty program, or none, and types an id for
 * it. The constructor inflates the form and then calls initUI, which builds one radio button per
 * supported partner that has a known LoyaltyProgram, with a leading "none" button. It then calls
 * refreshUI, which checks the button matching the stored partner data and fills in the id, PIN,
 * prefix and explanation. The chosen option lives in mPaybackOptionString, which the button
 * listeners and refreshUI write and getPaybackOption and getPaybackId read.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.loyalty;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelLoyaltyProgram;
import de.brilaro.cewe.xtci.model.LoyaltyPartner;
import de.brilaro.cewe.xtci.model.LoyaltyPartnerData;

public class ViewLoyalty extends FrameLayout {

	/**
	 * Checked exception thrown by performPayBackLuhnCheck for a wrong length, a 16-digit number
	 * without the required prefix, or a failed checksum.
	 */
	static public class InvalidPaybackId extends Exception {

		public InvalidPaybackId() {
			super();
		}

		public InvalidPaybackId(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public InvalidPaybackId(String detailMessage) {
			super(detailMessage);
		}

		public InvalidPaybackId(Throwable throwable) {
			super(throwable);
		}

	}

	EditText mProgramId, mPin;
	TextView mExplanationView;
	TextView mProgramIdPrefix;

	ViewGroup mIdRow, mPinRow;

	ViewGroup mOptionsGroup;
	ViewGroup mLayout;

	/**
	 * Tag of the chosen option: "0" for no program, otherwise the program's xtci name.
	 */
	String mPaybackOptionString;

	public ViewLoyalty(Context context, ModelLoyaltyProgram modelLoyaltyProgram) {
		super(context);

		// Inflating without a parent ignores the layout root's own params; addView then attaches
		// it with default FrameLayout params.
		mLayout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.form_loyalty, null);

		addView(mLayout);
		mOptionsGroup = (RadioGroup) mLayout.findViewById(R.id.radio_buttons);
		mProgramId = (EditText) mLayout.findViewById(R.id.program_id);
		mProgramIdPrefix = (TextView) mLayout.findViewById(R.id.program_id_prefix);
		mPinRow = (ViewGroup) mLayout.findViewById(R.id.pin_row);
		mIdRow = (ViewGroup) mLayout.findViewById(R.id.id_row);
		mPin = (EditText) mLayout.findViewById(R.id.pin);
		mExplanationView = (TextView) mLayout.findViewById(R.id.explanation_view);
		// The explanation and the PIN row start hidden; choosing a program shows the explanation
		// only when that program has a text resource.
		mExplanationView.setVisibility(GONE);
		mExplanationView.setPadding(UIProperties.GetPadding(), UIProperties.dipToPix(10), UIProperties.GetPadding(),
				UIProperties.GetPadding());
		mPinRow.setVisibility(GONE);

		// initUI must run first, because refreshUI finds the radio buttons by tag and checks child
		// 0.
		initUI(modelLoyaltyProgram);
		refreshUI(modelLoyaltyProgram.getLoyaltyPartnerData());
	}

	protected void initUI(ModelLoyaltyProgram modelLoyaltyProgram) {
		// Clearing first stops a repeat call from doubling the choices. Partners without a
		// matching LoyaltyProgram are skipped, so "first" marks the first known program, not the
		// first partner.
		mOptionsGroup.removeAllViews();
		boolean first = true;
		if (modelLoyaltyProgram.getSupportedLoyaltyPartners() != null) {
			for (LoyaltyPartner lstI : modelLoyaltyProgram.getSupportedLoyaltyPartners()) {
				LoyaltyProgram program = LoyaltyProgram.findProgram(lstI.getId(), null);
				if (program == null) {
					continue;
				}
				mOptionsGroup.addView(createLoyaltyChoice(program, first));
				first = false;
			}
		}
	}

	/**
	 * On the first call the "none" button, tagged "0", goes straight into the group ahead of the
	 * program button that initUI then adds. With initUI as caller, child 0 is the "none" choice
	 * whenever at least one program is known.
	 */
	protected RadioButton createLoyaltyChoice(final LoyaltyProgram loyaltyProgram, boolean first) {
		if (first) {
			RadioButton btn = new AppCompatRadioButton(getContext());
			btn.setText(loyaltyProgram.getNoLoyaltyProgramStr());
			btn.setTag("0");
			btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The id row becomes INVISIBLE, so it keeps its space, unlike the GONE used
					// for other views.
					if (isChecked) {
						mIdRow.setVisibility(INVISIBLE);
						mPaybackOptionString = "0";
					}
				}
			});
			mOptionsGroup.addView(btn);

		}
		RadioButton btn = new AppCompatRadioButton(getContext());
		btn.setText(getContext().getResources().getString(loyaltyProgram.getNameRes()));
		// This tag is what refreshUI compares with LoyaltyPartnerData.getType().
		btn.setTag("" + loyaltyProgram.getXtciName());
		btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mIdRow.setVisibility(VISIBLE);
					mPaybackOptionString = loyaltyProgram.getXtciName();
					// Switching program clears any typed id. setChecked in refreshUI fires this
					// listener, so refreshUI writes the preset id only after it checks the button.
					mProgramId.setText("");
					// A value of 0 means the program has no prefix resource; otherwise the prefix
					// string is shown in front of the id field.
					int loyaltyIdPrefix = loyaltyProgram.getLoyaltyIdPrefix();
					if (loyaltyIdPrefix != 0) {
						mProgramIdPrefix.setVisibility(VISIBLE);
						mProgramIdPrefix.setText(loyaltyIdPrefix);
					} else {
						mProgramIdPrefix.setVisibility(GONE);
					}
					int nLoyaltyId = loyaltyProgram.getEnterLoyaltyIdRes();
					if (nLoyaltyId != 0) {
						mExplanationView.setVisibility(VISIBLE);
						mExplanationView.setText(nLoyaltyId);
					} else {
						mExplanationView.setVisibility(GONE);
					}

					mProgramId.requestFocus();
				}
			}
		});
		return btn;
	}

	public void refreshUI(LoyaltyPartnerData loyaltyPartnerData) {
		boolean presetExists = false;
		if (loyaltyPartnerData != null) {
			// The string form of the stored type is compared with each button's tag.
			String programIdString = "" + loyaltyPartnerData.getType();
			for (int i = 0; i < mOptionsGroup.getChildCount(); i++) {
				RadioButton btn = (RadioButton) mOptionsGroup.getChildAt(i);
				if (programIdString.equals(btn.getTag())) {
					btn.setChecked(true);
					mPaybackOptionString = loyaltyPartnerData.getType();
					presetExists = true;
					break;
				}
			}
			// The program is looked up by name whether or not a button matched, so the prefix and
			// explanation follow the stored type.
			LoyaltyProgram loyaltyProgram = LoyaltyProgram.findProgram(0, loyaltyPartnerData.getType());
			if (loyaltyProgram != null) {
				int loyaltyIdPrefix = loyaltyProgram.getLoyaltyIdPrefix();
				if (loyaltyIdPrefix != 0) {
					mProgramIdPrefix.setText(loyaltyIdPrefix);
				} else {
					mProgramIdPrefix.setText("");
				}
				int enterLoyaltyIdRes = loyaltyProgram.getEnterLoyaltyIdRes();
				if (enterLoyaltyIdRes != 0) {
					mExplanationView.setVisibility(VISIBLE);
					mExplanationView.setText(enterLoyaltyIdRes);
				} else {
					mExplanationView.setVisibility(GONE);
				}
			} else {
				mProgramIdPrefix.setText("");
				mExplanationView.setVisibility(GONE);
			}

			if (loyaltyPartnerData.getLoyaltyId() != null) {
				String loyaltyId = loyaltyPartnerData.getLoyaltyId();

				if (loyaltyProgram != null) {
					int loyaltyIdPrefix = loyaltyProgram.getLoyaltyIdPrefix();
					if (loyaltyIdPrefix != 0) {
						String prefix = getContext().getResources().getString(loyaltyIdPrefix);
						// A stored id may carry the prefix that the label already shows, so that
						// part is cut off. With a prefix string "AB" and a stored id "AB123", the
						// field shows "123".
						if (loyaltyId.startsWith(prefix)) {
							loyaltyId = loyaltyId.substring(prefix.length());
						}
					}
				}
				mProgramId.setText(loyaltyId);
			} else {
				mProgramId.setText("");
			}

			if (loyaltyPartnerData.getPin() != null) {
				mPin.setText(loyaltyPartnerData.getPin());
			} else {
				mPin.setText("");
			}
			// No button matched the stored type. The view falls back to the "none" choice at index
			// 0 and discards the id and PIN filled in above.
			if (!presetExists) {
				((RadioButton) mOptionsGroup.getChildAt(0)).setChecked(true);
				mPin.setText("");
				mProgramId.setText("");
			}
		} else {
			mPin.setText("");
			mProgramId.setText("");
			((RadioButton) mOptionsGroup.getChildAt(0)).setChecked(true);
		}
	}

	/**
	 * Maps a numeric program id to its display name. An id of 0 gives "-", and an id with no
	 * LoyaltyProgram throws an unchecked exception.
	 */
	static public String getProgramOptionString(Context context, int programId) {
		if (programId == 0) {
			return "-";
		}
		LoyaltyProgram program = LoyaltyProgram.findProgram(programId, null);
		if (program == null) {
			throw new RuntimeException("Unknown payback-option: " + programId);
		}
		return context.getResources().getString(program.nameRes);
	}

	/**
	 * Builds the summary text for the current selection. A null model or partner list gives the
	 * generic "no program" text. A partner whose name equals the stored type gives its id label, a
	 * space and the stored id. Entries with null fields are skipped.
	 */
	static public String getProgramOptionString(Context context, ModelLoyaltyProgram program) {
		if (program == null || program.getSupportedLoyaltyPartners() == null) {
			return context.getResources().getString(R.string.no_loyalty_program);
		}
		for (LoyaltyPartner lstI : program.getSupportedLoyaltyPartners()) {
			if (lstI == null || lstI.getName() == null || program == null || program.getLoyaltyPartnerData() == null
					|| program.getLoyaltyPartnerData().getType() == null) {
				continue;
			}
			LoyaltyProgram program2 = LoyaltyProgram.findProgram(0, lstI.getName());
			if (lstI.getName().equals(program.getLoyaltyPartnerData().getType())) {
				String text = "";
				try {
					text = context.getResources().getString(program2.getLoyaltyIdRes()) + " "
							+ program.getLoyaltyPartnerData().getLoyaltyId();
				} catch (Exception e) {
					// Any failure while building the label falls back to the "no program" text,
					// either the program's own or the generic one. A null program2, for example,
					// throws a NullPointerException on the line above.
					text = context.getResources().getString(
							program2 != null ? program2.getNoLoyaltyProgramStr() : R.string.no_loyalty_program);
				}
				return text;
			}
		}

		// no selected partner: use the "no program" text of the first supported partner
		for (LoyaltyPartner lstI : program.getSupportedLoyaltyPartners()) {
			LoyaltyProgram program2 = LoyaltyProgram.findProgram(0, lstI.getName());
			return context.getResources().getString(program2.getNoLoyaltyProgramStr());
		}

		// Reached only when the supported partner list is empty.
		return "";
	}

	/*
	 * Luhn checksum validation of a payback number; 10-digit numbers get the payback prefix prepended.
	 */
	static String performPayBackLuhnCheck(String paybackNumber) throws InvalidPaybackId {
		int sum = 0;
		if (paybackNumber == null) {
			throw new IllegalArgumentException("payback number is null.");
		}
		// A 10-digit number is padded to 16 digits with the fixed prefix. A 16-digit number must
		// already start with it, and any other length fails.
		if (paybackNumber.length() == 10) {
			paybackNumber = "308342" + paybackNumber;
		} else if (paybackNumber.length() == 16) {
			if (!paybackNumber.startsWith("308342")) {
				throw new InvalidPaybackId("payback number must start with (308342).");
			}
		} else {
			throw new InvalidPaybackId("payback number (" + paybackNumber + ") has wrong length.");
		}
		// Starting at the second-to-last digit and moving left, every other digit is doubled, and
		// 9 is taken off when the result is above 9: 7 gives 14, then 5. A non-digit character
		// makes Integer.parseInt throw NumberFormatException.
		for (int i = paybackNumber.length() - 2; i >= 0; i -= 2) {
			int digit = Integer.parseInt("" + paybackNumber.charAt(i)) * 2;
			if (digit > 9) {
				digit = digit - 9;
			}
			sum += digit;
		}
		// The remaining digits, not counting the final check digit, are added unchanged.
		for (int i = paybackNumber.length() - 3; i >= 0; i -= 2) {
			sum += Integer.parseInt("" + paybackNumber.charAt(i));
		}
		// The expected check digit is what it takes to reach the next multiple of 10. A sum of 53
		// gives 10-3=7; a sum of 50 gives 10, which the second modulo turns into 0.
		int mod = 10 - (sum % 10);
		int checksum = mod % 10;
		String checkStr = "" + paybackNumber.charAt(paybackNumber.length() - 1);
		int checkInt = Integer.parseInt(checkStr);
		if (checksum != checkInt) {
			throw new InvalidPaybackId("payback number (" + paybackNumber + ") is not valid.");
		}
		// Returns the full 16-digit form, so a valid 10-digit input comes back with the prefix in
		// front.
		return paybackNumber;
	}

	public String getPaybackOption() {
		return mPaybackOptionString;
	}

	/**
	 * Returns null for the "none" choice and also when the program rejects the typed text.
	 * Accepted text is returned as typed, without the prefix label. An unknown option throws an
	 * unchecked exception.
	 */
	public String getPaybackId() throws InvalidPaybackId {
		if ("0".equals(mPaybackOptionString)) {
			return null;
		}
		LoyaltyProgram program = LoyaltyProgram.findProgram(0, mPaybackOptionString);
		if (program == null) {
			throw new RuntimeException("Unknown payback-option");
		}
		if (program.verifyLoyaltyId(mProgramId.getText().toString())) {
			return mProgramId.getText().toString();
		}
		return null;
	}

}
