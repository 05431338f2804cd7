/*
 * Builds an intent that picks one postal address row from the contacts, then turns the returned
 * Uri into an Address. It reads street, postal code, city and country from the picked row, and
 * uses that row's contact id to query the same contact's name row and organization row. The later
 * two queries need the id from the first, and try-with-resources closes each cursor. An absent
 * Uri, an empty cursor, a missing column or a null value leaves those fields unset, so the caller
 * gets a partly filled or empty Address rather than an error.
 */
package de.brilaro.cewe.applib.postcard.ui.task.editor;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import de.brilaro.android.core.geo.Address;

import java.util.Locale;

/**
 * Lets the user pick a postal address from the contacts and turns it into an Address for the
 * postcard's address side.
 */
public class ContactHelper {

	/**
	 * Picks one postal address of a contact.
	 */
	public static Intent createPickContentIntent() {
		return new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI);
	}

	/**
	 * The picked address with the contact's name and company. A country given as an ISO code is
	 * named in the given locale's language.
	 */
	public static Address createAddressFromResult(ContentResolver resolver, Intent data, Locale locale) {
		Address address = new Address();
		// A cancelled pick gives no Intent or no Uri, and the Address then comes back empty.
		Uri uri = data == null ? null : data.getData();
		if (uri == null) {
			return address;
		}
		String contactId = null;
		try (Cursor c = resolver.query(uri, null, null, null, null)) {
			if (c != null && c.moveToFirst()) {
				contactId = get(c, ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID);
				address.setStreet(get(c, ContactsContract.CommonDataKinds.StructuredPostal.STREET));
				address.setPostalCode(get(c, ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
				address.setCity(get(c, ContactsContract.CommonDataKinds.StructuredPostal.CITY));
				String country = get(c, ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
				// Only a two-letter value is treated as an ISO code: "de" becomes "DE", which is
				// shown as "Germany" for an English locale, while a full name such as
				// "Deutschland" passes through unchanged.
				if (country != null && country.length() == 2) {
					country = new Locale("", country.toUpperCase(Locale.ROOT)).getDisplayCountry(locale);
				}
				address.setCountry(country);
			}
		}
		// Without the contact id the name and company rows cannot be matched, so only the postal
		// fields are filled.
		if (contactId == null) {
			return address;
		}
		// The contact's data rows are filtered by MIME type, and only the first matching row is
		// read.
		try (Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, null,
				ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
				new String[]{contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null)) {
			if (c != null && c.moveToFirst()) {
				address.setFirstname(get(c, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
				address.setLastname(get(c, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
			}
		}
		try (Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, null,
				ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
				new String[]{contactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE}, null)) {
			if (c != null && c.moveToFirst()) {
				address.setCompany(get(c, ContactsContract.CommonDataKinds.Organization.COMPANY));
			}
		}
		return address;
	}

	private static String get(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		// getColumnIndex is negative when the provider does not return the column; that case and
		// an SQL NULL both yield null, so the setters receive null instead of the call throwing.
		return i < 0 || c.isNull(i) ? null : c.getString(i);
	}
}
