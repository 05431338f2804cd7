// Stands in for the Places SDK's FetchPlaceRequest (places, not served here).
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;

import java.util.List;

public final class FetchPlaceRequest
{
	private final String mPlaceId;
	private final List<Place.Field> mFields;
	private final AutocompleteSessionToken mToken;

	private FetchPlaceRequest(String placeId, List<Place.Field> fields, AutocompleteSessionToken token)
	{
		mPlaceId = placeId;
		mFields = fields;
		mToken = token;
	}

	public static Builder builder(String placeId, List<Place.Field> fields)
	{
		return new Builder(placeId, fields);
	}

	public String getPlaceId()
	{
		return mPlaceId;
	}

	public List<Place.Field> getPlaceFields()
	{
		return mFields;
	}

	public AutocompleteSessionToken getSessionToken()
	{
		return mToken;
	}

	public static final class Builder
	{
		private final String mPlaceId;
		private final List<Place.Field> mFields;
		private AutocompleteSessionToken mToken;

		Builder(String placeId, List<Place.Field> fields)
		{
			mPlaceId = placeId;
			mFields = fields;
		}

		public Builder setSessionToken(AutocompleteSessionToken token)
		{
			mToken = token;
			return this;
		}

		public FetchPlaceRequest build()
		{
			return new FetchPlaceRequest(mPlaceId, mFields, mToken);
		}
	}
}
