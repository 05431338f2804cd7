package de.brilaro.cewe.applib.core.ui.form.model;

import java.util.Locale;

/**
 * The fields of the app's forms: the address fields (named in the address layouts as
 * {@link #getLayoutName()}), the account fields and the check boxes.
 */
public enum FieldName {
	SALUTATION("salutation"),
	COMPANY("company"),
	FIRSTNAME("firstname"),
	LASTNAME("lastname"),
	ADDITION("addition"),
	STREET("street"),
	HOUSE_NO("house_no"),
	HNO_ADDITIONAL("house_no_additional"),
	ZIP("zip"),
	CITY("city"),
	MOBILE_PHONE("mobile_phone"),
	BIRTHDATE("birthdate"),
	COUNTRY("country"),
	LOGIN("login"),
	CONFIRM_LOGIN("confirm_login"),
	PASSWORD("password"),
	CONFIRM_PASSWORD("confirm_password"),
	STORE_PICKER("store_picker"),
	AGE_CHECK("age_check"),
	DATA_PROTECTION("data_protection");

	private final String mLayoutName;

	FieldName(String layoutName) {
		mLayoutName = layoutName;
	}

	/** The field's name in the address layouts and the field mappings. */
	public String getLayoutName() {
		return mLayoutName;
	}

	/**
	 * The field of a layout field name (case does not matter).
	 *
	 * @throws IllegalArgumentException for a name no field has
	 */
	public static FieldName of(String layoutName) {
		final String name = layoutName.toLowerCase(Locale.ROOT);
		for (FieldName f : values()) {
			if (f.mLayoutName.equals(name)) {
				return f;
			}
		}
		throw new IllegalArgumentException("no form field " + layoutName);
	}
}
