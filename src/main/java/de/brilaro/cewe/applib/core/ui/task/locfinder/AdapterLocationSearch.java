/*
 * Adapter that holds store search results and shows each one as a ViewAddress row. Most search
 * overloads end in search(LocationQuery, LatLng), which runs the query on a forked task and swaps
 * in the result list on the main thread. The entry points are a device Location, free text
 * geocoded within the country locale, the current device position, and a place id resolved through
 * Places. setEmpty and setJPEGMetaLocations replace the list directly. The first-request flag and
 * the stored query let callers tell a list that has not loaded yet from one that loaded with no
 * results.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.geo.Geocoder;
import de.brilaro.android.core.geo.Locatiety;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.PostFutureCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.slf4j.LoggerFactory;

import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Task;

public final class AdapterLocationSearch extends BaseAdapter {
    /**
     * 15 * 1000 = 15000, used only as the last argument to Locatiety.getLocation.
     */
    private static final long TIMEOUT = 15 * 1000;
    /**
     * Falls back to the default locale; its country code limits the geocoding in the text search.
     */
    private Locale mCountryLocale;
    /**
     * Always replaced as a whole on the main thread and never changed in place, so a list built in
     * the background becomes visible in a single assignment.
     */
    private List<ViewAddress.ViewAddressModel> mLocations = new ArrayList<>();
    private boolean mHasFirstRequestFinished = false;
    private LatLng mLastPointOfInterest;
    /**
     * Written only through setLatLngForCustomPickedPoint, which getLatLngForPlaceId calls. It is
     * kept separate from mLastPointOfInterest, which searches record.
     */
    private LatLng mLastLatLngForPlaceId;
    private LocationQuery mQuery;

    private Context mContext;

    public AdapterLocationSearch(Context context, Locale locale) {
        mCountryLocale = locale == null ? Locale.getDefault() : locale;
        mContext = context;
    }

    private Executor inBackground() {
        return Exec.inBackground();
    }

    public Locale getCountryLocale() {
        return mCountryLocale;
    }

    public void search(LocationQuery query, Location point) {
        // Without a position no search runs and mQuery is left as it was; the list is simply
        // emptied.
        if (point == null) {
            LoggerFactory.getLogger(AdapterLocationSearch.class).warn("point of interest is null, reset to emptyList");
            setEmpty();
        } else {
            search(query, new LatLng(point.getLatitude(), point.getLongitude()));
        }

    }

    public void search(LocationQuery query, String query2) {

        Task<LatLng> task = Task.create(inBackground(), () -> {
            Geocoder geocoder = new Geocoder();
            try {
                // Asks for at most 5 matches limited to the locale's country and returns the first
                // non-null one whose coordinates can be read. An IllegalStateException from one
                // address moves on to the next.
                List<Address> addresses = geocoder.getFromLocationName(query2, 5, getCountryLocale().getCountry());

                for (Address a : addresses) {
                    //noinspection ConstantConditions
                    if (a != null) {
                        try {
                            return Result.ok(new LatLng(a.getLatitude(), a.getLongitude()));
                        } catch (IllegalStateException ex) {
                            //just continue
                        }
                    }
                }

            } catch (Exception e) {
                LoggerFactory.getLogger(AdapterLocationSearch.class).info("failed to geocode", e);
            }

            // Reached when every address failed or the geocoder threw. The error is only logged by
            // logErr below, and the list stays as it was.
            return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, "nothing found for query " + query2));
        });

        task.whenDone(Exec.inMain(), (r) -> {
            if (r.isOk()) {
                search(query, r.get());
            }
            return r;
        })
                .logErr();

    }

    public void search(final LocationQuery query, final LatLng latLng) {
        // The query and point are stored before any work starts, so hasQuery() is already true
        // while the search is still running.
        mQuery = query;
        mLastPointOfInterest = latLng;

        Runnable run = () -> {
            try {
                // Runs on the forked task; the model list is built there too, and only the
                // assignment below happens on the main thread.
                List<StoreLocation> result = query.execute(latLng.latitude, latLng.longitude);
                ArrayList<ViewAddress.ViewAddressModel> tmp = new ArrayList<>(result.size());
                for (StoreLocation l : result) {
                    tmp.add(new ViewAddress.ViewAddressModel(l));
                }
                main.runNow(() -> {
                    mLocations = tmp;
                    mHasFirstRequestFinished = true;
                    notifyDataSetChanged();
                });
            } catch (final Throwable t) {
                main.runNow(() -> {
                    // The error dialog's retry action repeats the same query at the same point.
                    DefaultFutureManager.showExceptionDialog(mContext, t, () -> search(query, latLng), null, null);
                });
            }
        };
        Forked.fork(run);
    }

    public void search(final Context context, final LocationQuery query) {
        // The position is fetched with TIMEOUT as the limit. A failure empties the list, and a
        // null position does too through search(query, point).
        Locatiety.getLocation(context, 5 * 60 * 1000, TIMEOUT).addCallback(new PostFutureCallback<Location>() {
            @Override
            protected void onCompleted(Location point) {
                search(query, point);
            }

            @Override
            protected void onFailed(Throwable e) {
                LoggerFactory.getLogger(getClass()).warn("failed to determine location ", e);
                setEmpty();
            }
        });
    }

    /**
     * set the data model as empty and show the "no results" message
     */
    private void setEmpty() {
        Executor ui = Exec.inMain();
        // Posted to the main thread because it can be called from location and logging callbacks
        // on other threads.
        ui.submit(() -> {
            mHasFirstRequestFinished = true;
            mLocations = new ArrayList<>(0);
            notifyDataSetChanged();
        });
    }

    public void search(PlacesClient client, LocationQuery query, String placeId, AutocompleteSessionToken token) {
        // Specify the fields to return.
        List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);
        // Construct a request object, passing the place ID and fields array.
        final FetchPlaceRequest request = FetchPlaceRequest.builder(placeId, placeFields)
                .setSessionToken(token)
                .build();

        // Only the id, name and coordinates are requested, and a found place feeds its coordinates
        // into the normal store search.
        client.fetchPlace(request).addOnSuccessListener((response) -> {
            search(query, response.getPlace().getLatLng());
        }).addOnFailureListener((exception) -> {
            // Only ApiException failures are logged; any other failure is ignored, and the list
            // stays unchanged in both cases.
            if (exception instanceof ApiException) {
                final ApiException apiException = (ApiException) exception;
                apiException.getStatusCode();
                LoggerFactory.getLogger(AdapterLocationSearch.class).error("Place not found: " + exception.getMessage());
            }
        });
    }

    public void getLatLngForPlaceId(PlacesClient client,
                                    String placeId,
                                    ViewLocationFinderGoogleMap map,
                                    AutocompleteSessionToken token) {
        // Specify the fields to return.
        List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);
        // Construct a request object, passing the place ID and fields array.
        final FetchPlaceRequest request = FetchPlaceRequest.builder(placeId, placeFields)
                .setSessionToken(token)
                .build();

        // Unlike search, this runs no store query; it stores the point and then asks the map to
        // place its marker, which reads that stored point.
        client.fetchPlace(request).addOnSuccessListener((response) -> {
            setLatLngForCustomPickedPoint(response.getPlace().getLatLng());
            map.setMarkerForPlaceId();
        }).addOnFailureListener((exception) -> {
            if (exception instanceof ApiException) {
                final ApiException apiException = (ApiException) exception;
                apiException.getStatusCode();
                LoggerFactory.getLogger(AdapterLocationSearch.class).error("Place not found: " + exception.getMessage());
            }
        });
    }

    public void setJPEGMetaLocations(List<StoreLocation> gps) {
        // Models are built on the caller's thread, and only the swap happens on the main thread.
        List<ViewAddress.ViewAddressModel> tmp = new ArrayList<>();
        for (StoreLocation l : gps) {
            tmp.add(new ViewAddress.ViewAddressModel(l));
        }

        main.runNow(() -> {
            mLocations = tmp;
            // mQuery is not set here, so an empty list from this path counts as a finished search
            // without results only if an earlier search stored a query.
            mHasFirstRequestFinished = true;
            notifyDataSetChanged();
        });
    }

    public LatLng getLastKnownPointOfInterest() {
        return mLastPointOfInterest;
    }

    public LatLng getLatLngForCustomPickedPoint() {
        return mLastLatLngForPlaceId;
    }

    public void setLatLngForCustomPickedPoint(LatLng latLng) {
        mLastLatLngForPlaceId = latLng;
    }


    @Override
    public int getCount() {
        return mLocations.size();
    }

    @Override
    public ViewAddress.ViewAddressModel getItem(int position) {
        return mLocations.get(position);
    }

    @Override
    public long getItemId(int position) {
        //hash of the store id, falls back to the location id
        InnerElementString id = mLocations.get(position).getStoreLocation().getId();
        if (id != null && id.getValue() != null) {
            return id.getValue().hashCode();
        } else {
            return mLocations.get(position).getStoreLocation().getLocId().getValue();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is reused after a cast, so the list must only hand back rows this adapter
        // created.
        ViewAddress address = (ViewAddress) convertView;
        if (address == null) {
            address = new ViewAddress(parent.getContext());
        }
        address.setModel(getItem(position));

        return address;
    }

    public boolean hasFirstRequestFinished() {
        return mHasFirstRequestFinished;
    }

    public boolean hasQuery() {
        return mQuery != null;
    }

    public boolean hasFinishedValidSearchWithoutResult() {
        // Starts false, since no request has finished and no query is stored. It becomes true only
        // after a search with a query completes and yields zero items.
        return hasFirstRequestFinished() && hasQuery() && getCount() == 0;
    }





}
