/*
 * Address form that copies values between its layout fields and an xtci Address through
 * AddressFieldMappings, validates them, and turns a failed address save into a recommendation
 * dialog. setForm fills the fields once the layout has loaded and remembers the id. getForm trims
 * the fields and writes the id, layout type, mapped fields, country and a fixed number of 0.
 * markOnException reads an XTCIException for address errors, opens DialogAddressRecommendations,
 * and writes the chosen parts back into the fields that exist. needsConfirmationDialog compares
 * the selected country with the shop's locale country against the EFTA list.
 */
package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;

import de.brilaro.cewe.app.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.ui.form.model.FieldName;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.address.UtilAddress;
import de.brilaro.cewe.resources.address_layouts.xml.AddressFieldMappings;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressType;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.AddressError;
import de.brilaro.cewe.xtci.model.UserUpdateResponse;

import java.util.Arrays;
import java.util.List;

public class FormAddress extends BaseFormView implements IFormViewModel<Address>, IFormValidate {
	/**
	 * Set by setForm and written back by getForm, so the same address keeps its id; null until
	 * setForm runs.
	 */
	private Long mAddressId;
	/**
	 * Reset on every markOnException call and set to true only when the dialog returns a trusted
	 * recommendation.
	 */
	private boolean mIsTrusted;

	/** The EFTA states (ISO codes). */
	private static final List<String> EFTA = Arrays.asList("CH", "LI", "NO", "IS");
	
	public FormAddress(Context ctx, AddressType addressType) {
		super(ctx, addressType, true, true);
	}

	@Override
	public void setForm(Address a) {
		isLoaded();
		resetErrors();

		// Only the value "company" selects the company layout; any other value, including null,
		// selects the private one.
		setCompanyLayout("company".equals(a.getLayout()));

		// Field values go through whenLoaded, and mappings without a layoutField are skipped;
		// country and id are set right away, not deferred.
		whenLoaded(() -> AddressFieldMappings.get().receiveXTCIAddress(a, new AddressFieldMappings.Setter() {
			@Override
			public void setFieldValue(AddressFieldMappings.Mapping mapping, String fieldValue) {
				final String fieldName = mapping.layoutField;
				if (fieldName != null) {
					FormAddress.this.setFieldValue(FieldName.of(fieldName), fieldValue);
				}
			}
		}));

		setSelectedCountry(getFieldCountries().getByAddress(a));
		mAddressId = a.getId();
	}

	@Override
	public boolean formValidates() {
		// Old errors are cleared first so only the current failures show.
		resetErrors();
		boolean result = validateFields();
		if (!result) {
			setFocusOrderOnErrors(true);
		}
		return result;
	}

	private String replacePlaceholderFromTemplate(String template, String templateField, String replacementValue) {
		template = template.replace("%" + templateField + "%", replacementValue);
		return template;
	}

	/**
	 * Each loop repeats because one replace pass on "\n\n\n" yields "\n\n", and only a second pass
	 * gives "\n".
	 */
	private String removeEmptyLinesFromTemplate(String templateWithEmptyLines) {
		while(templateWithEmptyLines.contains("\n\n")) {
			templateWithEmptyLines = templateWithEmptyLines.replace("\n\n", "\n");
		}
		while(templateWithEmptyLines.contains("\n \n")) {
			templateWithEmptyLines = templateWithEmptyLines.replace("\n \n", "\n");
		}
		return templateWithEmptyLines;
	}

	/**
	 * Builds an address from the current fields through getForm, which trims them, and formats it
	 * with the address layout provider and keyaccount.
	 */
	public String getFlatAddress() {
		Address address = new Address();
		getForm(address);

		try {
			return UtilAddress.makeFlatAddress(
					mModuleManager.getModule(CWMResources.class).getFactory().getAddressLayoutProvider(),
					address,
					getAddressType(),
					mModuleManager.getModule(de.brilaro.cewe.applib.core.modules.CWMResources.class).getFactory().getServiceProvider().getKeyaccount());
		} catch (InterruptedException ex) {
			// The interrupt flag is restored and an empty string is returned; any other failure is
			// rethrown unchecked.
			Thread.currentThread().interrupt();
			return "";
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void getForm(Address target) {
		trimAddressStrings();
		target.setId(mAddressId);
		if (!isCompanyLayoutSelected()) {
			target.setLayout("private");
		} else {
			target.setLayout("company");
		}
		AddressFieldMappings.get().fillXTCIAddress(target, new AddressFieldMappings.Accessor() {
			@Override
			public String getFieldValue(AddressFieldMappings.Mapping mapping) {
				// Each mapped value has its blank lines collapsed before it is stored in target.
				return removeEmptyLinesFromTemplate(FormAddress.this.getTrimmedOrEmptyFieldValue(FieldName.of(mapping.layoutField)));
			}
		});
		target.fillNullWithEmptyStrings();
		// The number is always 0 in what this form produces.
		target.setNo(0);
		target.setIsoCountry(getSelectedCountryCode());
	}

	/**
	 * Returns true when the exception has been handled here, and false when the caller must deal
	 * with it.
	 */
	public boolean markOnException(Throwable throwable, final Runnable callbackDone) {
		mIsTrusted = false;
		/* no address errors in exception */
		if (throwable instanceof XTCIException) {
			XTCIException xtciException = (XTCIException) throwable;
			if (xtciException.getResponse() == null || !(xtciException.getResponse() instanceof UserUpdateResponse)) {
				return false;
			}

			UserUpdateResponse uur = (UserUpdateResponse) xtciException.getResponse();
			if (uur.getContent() == null || uur.getContent().getAddresses() == null || uur.getContent().getAddresses().getAddresses() == null || uur.getContent().getAddresses().getAddresses().size() <= 0) {
				// For error code 14 without any address entry, an empty AddressError produces a
				// dialog holding only the user's own row.
				if (((XTCIException) throwable).getErrorcode() == 14) {
					/* show empty dialog (or only trusted me Text Option) */
					showRecommendationDialog(new AddressError(), callbackDone);
					return true;
				}

				return false;
			}

			// Only the error of the first address entry is used.
			final AddressError error = uur.getContent().getAddresses().getAddresses().get(0).getError();

			// An entry without an error counts as handled, but no dialog opens and callbackDone is
			// not run.
			if (error == null) {
				return true;
			}

			// Posting through the view puts the dialog on the UI thread.
			post(new Runnable() {
				@Override
				public void run() {
					showRecommendationDialog(error, callbackDone);
				}
			});
			return true;
		}

		return false;
	}

	private void showRecommendationDialog(AddressError error, Runnable callbackDone) {
		Address newAddress = new Address();
		// The dialog's first row is built from the current field contents.
		getForm(newAddress);

		DialogAddressRecommendations.createRecommendationDialog(getContext(), error, newAddress, recommendation -> {
			// Only fields present in the current layout, which return a non-null value, are
			// overwritten.
			if (getFieldValue(FieldName.STREET) != null) {
				setFieldValue(FieldName.STREET, recommendation.getStreet());
			}

			if (getFieldValue(FieldName.HOUSE_NO) != null) {
				setFieldValue(FieldName.HOUSE_NO, recommendation.getHouseNo());
			}

			if (getFieldValue(FieldName.HNO_ADDITIONAL) != null) {
				setFieldValue(FieldName.HNO_ADDITIONAL, recommendation.getHouseNoAdditional());
			}

			if (getFieldValue(FieldName.CITY) != null) {
				setFieldValue(FieldName.CITY, recommendation.getCity());
			}

			if (getFieldValue(FieldName.ZIP) != null) {
				setFieldValue(FieldName.ZIP, recommendation.getZip());
			}

			// mIsTrusted is only ever raised here, never cleared.
			if (recommendation.isTrusted()) {
				mIsTrusted = true;
			}

			if (callbackDone != null) {
				callbackDone.run();
			}
			
			setFocusOrderOnErrors(false);

		}).create().show();
	}

	/**
	 * An address in another country than the shop's, across the EFTA border (one of the two in
	 * EFTA), is shipped by a partner: the customer confirms that first.
	 */
	public boolean needsConfirmationDialog() {
		// Comparisons ignore case: address NO with shop DE gives true, DE with AT gives false, the
		// same country gives false, and a null address gives false.
		final String address = getSelectedCountryCode();
		final String shop = new CWCXTCIService(mModuleManager.getModule(CWMConfiguration.class).getConfigDelegate())
				.getXTCIClientData().getLocale().getCountry();
		return address != null && !address.equalsIgnoreCase(shop)
				&& (EFTA.contains(address.toUpperCase()) || EFTA.contains(shop.toUpperCase()));
	}

	public boolean isTrusted() {
		return mIsTrusted;
	}
}
