/*
 * Builds a dialog in which the user picks either the address they entered or a corrected variant
 * taken from an address-check error, and passes the chosen row back through a listener.
 * createRecommendationDialog wraps a scrolling list of radio rows in a dialog with a cancel button
 * and a use button. The second overload converts the other Address type and delegates to the
 * first. The list view puts the given address first and then adds one row per index of the longest
 * suggestion list. The use button reads the view's current selection and hands it on only when it
 * needs no trust confirmation or is already trusted.
 */
package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;
import de.brilaro.cewe.applib.core.utils.Compat;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.AddressError;

public class DialogAddressRecommendations {

	public static DialogBuilderContent createRecommendationDialog(Context ctx, AddressError addressError, Address givenAddress, final OnRecommendationSelectedListener selectedListener) {

		DialogBuilderContent.SizeSpecDlg sizeSpecDlg = DialogBuilderContent.SizeSpecDlg.contentMaxWidth(1200);

		// The view builds all its rows in its constructor, and it is final so the use-button
		// lambda reads its selection at click time.
		final ViewAddressRecommendations dialog = new ViewAddressRecommendations(ctx, ctx.getResources().getString(R.string.msg_address_check_failed), addressError, givenAddress);

		DialogBuilderContent b = Dlg.buildContent(ctx).setContent(dialog).setSizeSpec(sizeSpecDlg);

		// Cancel only dismisses, so the listener is not called and the form keeps its values.
		b.addButtonCancel(d -> {
			d.dismiss();
		});

		b.addButton(TextRes.from(R.string.libcewe1_formtrustme_use_address),
				d -> {
					// A row flagged as needing trust is accepted only once it is trusted;
					// otherwise the checked row is marked as an error and the dialog stays open.
					if (dialog.getSelectedRecommendation().needsTrusted() && !dialog.getSelectedRecommendation().isTrusted()) {
						dialog.markNeededFields();
					} else {
						// The listener runs before dismissal.
						selectedListener.onRecommendationSelected(dialog.getSelectedRecommendation());
						d.dismiss();
					}
				});

		return b;
	}

	/**
	 * Street, house number, city and zip are copied here; the house number's addition stays unset.
	 */
	public static DialogBuilderContent createRecommendationDialog(Context ctx, AddressError addressError, de.brilaro.cewe.wdyppm.v1.Address giveAddress, final OnRecommendationSelectedListener selectedListener) {
		// Only this conversion differs from the first overload; everything else is delegated.
		Address xtciAddress = new Address();
		xtciAddress.setStreet(giveAddress.getStreet());
		xtciAddress.setHouse_no(giveAddress.getHouseNumber());
		xtciAddress.setCity(giveAddress.getCity());
		xtciAddress.setZip(giveAddress.getZip());

		return createRecommendationDialog(ctx, addressError, xtciAddress, selectedListener);
	}

	/**
	 * Called only from the use button, with the selected row's data, and never on cancel.
	 */
	public interface OnRecommendationSelectedListener {
		void onRecommendationSelected(AddressRecommendation addressRecommendation);
	}

	/**
	 * Holds a vertical layout with the title above the radio group; the scroll view keeps long
	 * suggestion lists reachable.
	 */
	private static class ViewAddressRecommendations extends ScrollView {

		private RadioGroup mAddressSelector;
		/**
		 * Set only by a row's check listener when that row reports checked, and null until then.
		 */
		private AddressRecommendation mSelectedRecommendation;
		private HtmlTextView mTitleView;

		public ViewAddressRecommendations(Context ctx, String title, AddressError error, Address givenAddress) {
			super(ctx);

			LinearLayout rootLayout = new LinearLayout(ctx);
			rootLayout.setOrientation(LinearLayout.VERTICAL);

			mTitleView = new HtmlTextView(ctx);
			mTitleView.setTextAppearance(getContext(), R.style.TextAppearance_SmallGray);
			mTitleView.setPadding(UIProperties.GetMargin(), UIProperties.GetMargin(), UIProperties.GetMargin(), UIProperties.GetMargin());
			mTitleView.setText(title);
			rootLayout.addView(mTitleView);

			mAddressSelector = new RadioGroup(ctx);
			rootLayout.addView(mAddressSelector);

			// A ScrollView takes one direct child, so the title and the group are wrapped in
			// rootLayout.
			addView(rootLayout);

			createRadioOptions(error, givenAddress);
		}


		private void createRadioOptions(AddressError error, Address givenAddress) {

			// The user's own address comes first with the trust-me hint; because its hint is
			// non-null, it always needs trust regardless of isTrustedEnabled.
			final AddressRadioButton rowTe = buildButtonForAddress(givenAddress, getContext().getString(R.string.libcewe1_msg_formtrustmetext), error.isTrustedEnabled());
			rowTe.setChecked(true);
			mAddressSelector.addView(rowTe);
			// maxRows becomes the length of the longest suggestion list: with 2 streets, 0 house
			// numbers and 3 zips it is 3.
			int maxRows = 0;

			if (error != null) {
				int[] maxCounts = new int[]{error.getStreets().size(), error.getHouseNos().size(), error.getHouseNosAdditonalInfo().size(), error.getCities().size(), error.getZips().size()};
				for (int maxCount : maxCounts) {
					if (maxCount > maxRows) {
						maxRows = maxCount;
					}
				}
			}

			// With no suggestions there is nothing to choose between, so the single row hides its
			// radio drawable.
			if (maxRows == 0) {
				rowTe.showRadioButtonDrawable(false);
			}

			// Row i uses the i-th suggestion for each part that has one and the given value
			// otherwise; with 2 streets and 3 zips, row i=2 keeps the given street and takes the
			// third zip.
			for (int i = 0; i < maxRows; i++) {

				Address a = new Address();

				a.setStreet(i < error.getStreets().size() ? error.getStreets().get(i).getValue() : givenAddress.getStreet());
				a.setZip(i < error.getZips().size() ? error.getZips().get(i).getValue() : givenAddress.getZip());
				a.setCity(i < error.getCities().size() ? error.getCities().get(i).getValue() : givenAddress.getCity());

				a.setHouse_no(i < error.getHouseNos().size() ? error.getHouseNos().get(i).getValue() : givenAddress.getHouse_no());
				a.setHouse_no_additional(i < error.getHouseNosAdditonalInfo().size() ? error.getHouseNosAdditonalInfo().get(i).getValue() : givenAddress.getHouse_no_additional());

				// Suggestion rows get no hint and no trust flag, so needsTrusted is false and the
				// use button accepts them directly.
				AddressRadioButton row = buildButtonForAddress(a, null, false);
				mAddressSelector.addView(row);
			}
		}

		public AddressRecommendation getSelectedRecommendation() {
			return mSelectedRecommendation;
		}

		private AddressRadioButton buildButtonForAddress(Address address, String hintText, boolean trustme) {
			final AddressRadioButton row = new AddressRadioButton(getContext());
			row.setPadding(0, 0, 0, UIProperties.GetMargin());

			// needsTrusted is true when the row has a hint text or the trust option.
			AddressRecommendation aData = new AddressRecommendation(address.getStreet(), address.getZip(), address.getCity(), address.getHouse_no(), address.getHouse_no_additional(), hintText != null || trustme);
			row.setAddressData(aData);

			// Each row gets a fresh view id.
			row.setId(Compat.generateViewId());
			// Each row enforces exclusivity itself: on any change it unchecks every other row,
			// records its data when checked, and reapplies its own state.
			row.setOnCheckedChangeListener((buttonView, isChecked) -> {

				uncheckAllRadioButtonsExceptId(row);

				if (isChecked) {
					mSelectedRecommendation = row.getAddressData();
				}

				row.setChecked(isChecked);
			});

			if (hintText != null) {
				row.setCheckBoxHint(hintText);
			}

			return row;
		}

		/**
		 * Skips children of the group that are not AddressRadioButton and unchecks every other row
		 * except the one passed in.
		 */
		private void uncheckAllRadioButtonsExceptId(AddressRadioButton exception) {
			for (int i = 0; i < mAddressSelector.getChildCount(); i++) {
				View v = mAddressSelector.getChildAt(i);

				if (!(v instanceof AddressRadioButton))
					continue;

				if (v != exception) {
					AddressRadioButton r = (AddressRadioButton) v;
					r.setChecked(false);
				}
			}
		}

		/**
		 * Flags each checked row that needs trust.
		 */
		public void markNeededFields() {
			for (int i = 0; i < mAddressSelector.getChildCount(); i++) {
				View v = mAddressSelector.getChildAt(i);

				if (!(v instanceof AddressRadioButton))
					continue;

				AddressRadioButton r = (AddressRadioButton) v;

				if (r.isChecked() && r.getAddressData().needsTrusted()) {
					r.setCheckBoxToError();
				}
			}
		}
	}

	/**
	 * Value holder for one row; only the trusted flag can change after construction.
	 */
	public static class AddressRecommendation {
		/**
		 * The constructor always overwrites these empty-string defaults, so a null argument leaves
		 * the field null.
		 */
		private String mStreet = "";
		private String mZip = "";
		private String mCity = "";
		private String mHouseNo = "";
		private String mHouseNoAdditional = "";
		private boolean mTrusted = false;
		/**
		 * When this is true and mTrusted is still false, the use button refuses the row.
		 */
		private boolean mNeedsTrusted = false;

		public AddressRecommendation(String street, String zip, String city, String houseNo, String houseNoAdditional, boolean needsTrusted) {
			mStreet = street;
			mZip = zip;
			mCity = city;
			mHouseNo = houseNo;
			mHouseNoAdditional = houseNoAdditional;
			mNeedsTrusted = needsTrusted;
		}

		public String getStreet() {
			return mStreet;
		}

		public String getZip() {
			return mZip;
		}

		public String getCity() {
			return mCity;
		}

		public void setTrusted(boolean trusted) {
			mTrusted = trusted;
		}

		public boolean isTrusted() {
			return mTrusted;
		}

		public boolean needsTrusted() {
			return mNeedsTrusted;
		}
		
		public String getHouseNo() {
			return mHouseNo;
		}

		public String getHouseNoAdditional() {
			return mHouseNoAdditional;
		}
	}

}
