/*
 * Fetches one formatted text by kind and locale. The kind's wire string becomes an extra path
 * segment, and the response body is parsed into a CMPFormattedText.
 */
package de.brilaro.cewe.cmp2.textResources.formattedTexts;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.httpclient.Method;

import std.Err;
import std.Result;

/**
 * The service's formatted texts by kind and locale.
 */
public class FormattedTextsEndpoint extends APIEndpoint {

	/**
	 * Each constant keeps the string the service uses for that kind of text.
	 */
	public enum Type {
		TERMS_AND_CONDITIONS("termsAndConditions"),
		PRIVACY_POLICY_MOBILE("privacyPolicyMobile");

		private final String mValue;

		Type(String value) {
			mValue = value;
		}

		public String getValue() {
			return mValue;
		}

		/**
		 * Throws IllegalArgumentException for an unknown value.
		 */
		public static Type fromValue(String value) {
			for (Type t : values()) {
				if (t.mValue.equals(value)) {
					return t;
				}
			}
			// An unknown value throws here instead of giving null. For example, "privacyPolicy"
			// fails because only "privacyPolicyMobile" matches.
			throw new IllegalArgumentException("unknown text " + value);
		}
	}

	public FormattedTextsEndpoint(API api, APIEndpoint parent, String... paths) {
		super(api, parent, paths);
	}

	public Result<CMPFormattedText, Err> get(Type type, String locale) {
		// The type's wire value goes in as the path argument, and "locale" with its value is
		// passed as a key-value pair.
		return request(false, Method.GET, new Object[]{type.getValue()}, null, null, CMPFormattedText::new, "locale", locale);
	}
}
