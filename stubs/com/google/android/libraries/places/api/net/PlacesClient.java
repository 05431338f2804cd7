// Stands in for the Places SDK's PlacesClient (places, not served here): no place data is at hand,
// so every place lookup fails with NOT_FOUND and a search predicts nothing.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

public class PlacesClient
{
	public static final int NOT_FOUND = 9011;

	public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request)
	{
		return Tasks.forException(new ApiException(new Status(NOT_FOUND, "no place " + request.getPlaceId())));
	}

	public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request)
	{
		return Tasks.forResult(new FindAutocompletePredictionsResponse(Collections.emptyList()));
	}
}
