// Stands in for the Places SDK's FindAutocompletePredictionsRequest (places, not served here).
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;

public final class FindAutocompletePredictionsRequest
{
	private final String mQuery;
	private final AutocompleteSessionToken mToken;
	private final RectangularBounds mLocationBias;
	private final String mCountry;

	private FindAutocompletePredictionsRequest(Builder b)
	{
		mQuery = b.mQuery;
		mToken = b.mToken;
		mLocationBias = b.mLocationBias;
		mCountry = b.mCountry;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public String getQuery()
	{
		return mQuery;
	}

	public AutocompleteSessionToken getSessionToken()
	{
		return mToken;
	}

	public RectangularBounds getLocationBias()
	{
		return mLocationBias;
	}

	public String getCountry()
	{
		return mCountry;
	}

	public static final class Builder
	{
		private String mQuery;
		private AutocompleteSessionToken mToken;
		private RectangularBounds mLocationBias;
		private String mCountry;

		public Builder setQuery(String query)
		{
			mQuery = query;
			return this;
		}

		public Builder setSessionToken(AutocompleteSessionToken token)
		{
			mToken = token;
			return this;
		}

		public Builder setLocationBias(RectangularBounds bounds)
		{
			mLocationBias = bounds;
			return this;
		}

		public Builder setCountry(String country)
		{
			mCountry = country;
			return this;
		}

		public FindAutocompletePredictionsRequest build()
		{
			return new FindAutocompletePredictionsRequest(this);
		}
	}
}
