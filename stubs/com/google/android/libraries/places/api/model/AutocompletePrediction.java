// Stands in for the Places SDK's AutocompletePrediction (places, not served here).
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

public final class AutocompletePrediction
{
	private final String mPlaceId;
	private final String mPrimaryText;
	private final String mSecondaryText;

	public AutocompletePrediction(String placeId, String primaryText, String secondaryText)
	{
		mPlaceId = placeId;
		mPrimaryText = primaryText;
		mSecondaryText = secondaryText;
	}

	public String getPlaceId()
	{
		return mPlaceId;
	}

	/**
	 * The style is ignored here; the Places SDK applies it to the spans matching the query.
	 */
	public SpannableString getPrimaryText(CharacterStyle matchStyle)
	{
		return new SpannableString(mPrimaryText);
	}

	public SpannableString getSecondaryText(CharacterStyle matchStyle)
	{
		return new SpannableString(mSecondaryText);
	}

	public SpannableString getFullText(CharacterStyle matchStyle)
	{
		return new SpannableString(mPrimaryText + ", " + mSecondaryText);
	}
}
