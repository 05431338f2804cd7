/*
 * Adapts Places autocomplete predictions to a dropdown list. The filter's performFiltering sends
 * the typed text to the Places client, waits for the answer and hands the predictions to
 * publishResults, which replaces the adapter's items. All requests of one adapter share a single
 * session token, and an optional location bias and country narrow the results.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder.autocomplete;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Suggests places for the text typed into the store finder's search field, from the Places client,
 * within one autocomplete session.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {

	private final PlacesClient mPlacesClient;
	private final RectangularBounds mBounds;
	private final String mCountry;
	/**
	 * Created once per adapter, so every query typed into one field belongs to the same
	 * autocomplete session; getSessionToken exposes it for a later request in that session.
	 */
	private final AutocompleteSessionToken mSessionToken = AutocompleteSessionToken.newInstance();

	public PlaceAutocompleteAdapter(Context context, PlacesClient placesClient, RectangularBounds bounds, String country) {
		super(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<>());
		mPlacesClient = placesClient;
		mBounds = bounds;
		mCountry = country;
	}

	public AutocompleteSessionToken getSessionToken() {
		return mSessionToken;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// A null constraint yields an empty list instead of a request.
				List<AutocompletePrediction> found = constraint == null ? new ArrayList<>() : predictions(constraint.toString());
				results.values = found;
				results.count = found.size();
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// The old predictions are cleared before the new ones are added, so the list holds
				// only the latest query's results.
				clear();
				if (results.values != null) {
					addAll((List<AutocompletePrediction>) results.values);
				}
				notifyDataSetChanged();
			}

			@Override
			public CharSequence convertResultToString(Object resultValue) {
				// The suggestion put into the text field is the prediction's full text, with no
				// style spans.
				return ((AutocompletePrediction) resultValue).getFullText(null);
			}
		};
	}

	private List<AutocompletePrediction> predictions(String query) {
		FindAutocompletePredictionsRequest.Builder request = FindAutocompletePredictionsRequest.builder()
				.setSessionToken(mSessionToken)
				.setQuery(query);
		// Bounds and country are optional; null leaves the request without that restriction.
		if (mBounds != null) {
			request.setLocationBias(mBounds);
		}
		if (mCountry != null) {
			request.setCountry(mCountry);
		}
		try {
			// Tasks.await blocks until the Places answer arrives; performFiltering runs on the
			// filter's worker thread, so the main thread is not held.
			FindAutocompletePredictionsResponse response = Tasks.await(mPlacesClient.findAutocompletePredictions(request.build()));
			return new ArrayList<>(response.getAutocompletePredictions());
		} catch (Exception e) {
			// Any failure gives an empty list, so the dropdown empties rather than keeping stale
			// suggestions.
			LoggerFactory.getLogger(PlaceAutocompleteAdapter.class).info("no place predictions for " + query, e);
			return new ArrayList<>();
		}
	}
}
