// Stands in for the Places SDK's FetchPlaceResponse (places, not served here).
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

public final class FetchPlaceResponse
{
	private final Place mPlace;

	public FetchPlaceResponse(Place place)
	{
		mPlace = place;
	}

	public Place getPlace()
	{
		return mPlace;
	}
}
