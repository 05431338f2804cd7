/*
 * Lets the user pick a map location and hands back the chosen address and LatLng in the activity's
 * own intent. The start position comes from the caller's extras, else from the device's last known
 * location, else from the country of the current locale. Each time the camera stops, its centre
 * becomes the marker and is reverse-geocoded on a background thread. The resulting address and
 * point are then merged into getIntent(), which the apply button returns as the result. Two
 * TriggerConditions order the asynchronous steps: search-field setup waits for onPostCreate, and
 * writing the geocoded text waits for that setup.
 */
package de.brilaro.cewe.applib.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;
import de.brilaro.cewe.applib.core.utils.CountryLatLng;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.TriggerCondition;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user pick a location on a map; the chosen address and {@link LatLng} are returned in the result intent.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class MapActivity extends AppCompatActivity implements GoogleMap.OnMyLocationButtonClickListener, OnMapReadyCallback, GoogleApiClient.OnConnectionFailedListener {

    // These keys are read from the incoming extras and written into the result bundle, so a
    // returned result can be passed back in as the next start extras.
    public static final String LOCATION_TAG = "LatLng";
    public static final String ADDRESS_TAG = "Address";
    private static final String TAG = "MapActivity";
    // Set by getLocationPermission or onRequestPermissionsResult. It gates use of the device
    // location and the map's my-location layer and button.
    private Boolean mLocationPermissionsGranted = false;


    private GoogleMap googleMap;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    private String address;
    // Currently selected point. It is replaced by the camera target on every idle, by a selected
    // place and by the device location.
    private LatLng marker;
    private AutocompleteSupportFragment autocompleteFragment;

    // Signalled in onPostCreate. onMapReady hands initAutoCompleteFragment to it so that the
    // autocomplete fragment is only configured after that lifecycle step.
    private TriggerCondition mFragmentAvailable = new TriggerCondition(main::runLater);
    // Signalled only at the end of initAutoCompleteFragment. Geocoding results wait on it before
    // writing into the search field, so setText never reaches a fragment that has not been
    // configured yet.
    private TriggerCondition mAutocompleteFragmentReady = new TriggerCondition(main::runLater);

    private Geocoder geocoder;
    // Used both as the permission request code and as the request code in start.
    // onRequestPermissionsResult reacts only to this code.
    private final int ADDRESS_REQUEST_CODE = 1;
    private SupportMapFragment mapFragment;
    private ViewButtonNavigationBottomBar mBottomBar;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Releases any work queued on mFragmentAvailable, in particular the autocomplete setup
        // queued by onMapReady.
        mFragmentAvailable.signal();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_activity);

        mBottomBar = findViewById(R.id.bottom_bar);
        mBottomBar.setNextButtonText(getString(R.string.button_apply));
        // Returns getIntent() itself. Its extras hold the last address and location merged in by
        // getCompleteAddressStringAsync, or only the caller's extras if no geocoding has finished
        // yet.
        mBottomBar.setNextButtonClickListener(view -> {
            setResult(RESULT_OK, getIntent());
            finish();
        });

        LatLng markerExtra = null;
        String addressExtra = null;
        if (getIntent().getExtras() != null) {
            addressExtra = getIntent().getExtras().getString(ADDRESS_TAG);
            markerExtra = getIntent().getExtras().getParcelable(LOCATION_TAG);
        }

        geocoder = new Geocoder(this, Locale.getDefault());
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        // Both extras must be present. A lone address or lone location is ignored, and onMapReady
        // then falls back to the device location or the locale position.
        if (addressExtra != null && markerExtra != null) {
            address = addressExtra;
            marker = markerExtra;
        }

        // If permission is missing, this starts an asynchronous request whose answer arrives in
        // onRequestPermissionsResult, possibly after onMapReady has already run.
        getLocationPermission();

        initMap();
    }


    private void initMap() {

        mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
        if (mapFragment != null) {
            // onMapReady is called later. If the fragment is not found, no map callback ever
            // happens.
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {

        this.googleMap = googleMap;
        // Chooses the start camera. Example: with no extras, permission granted and GPS on,
        // getLocation animates to the last location at zoom 12. With permission but GPS off, the
        // locale fallback is shown at zoom 5. A marker from the extras is shown at zoom 14.
        if (marker == null) {
            if (mLocationPermissionsGranted && isGPSEnabled()) {
                getLocation();
            } else {
                marker = CountryLatLng.getLatLngForCurrentLocale(this);
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker, 5));
            }
        } else {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker, 14));
        }
        // Every camera stop, whether after these moves, a place selection or a user pan, runs
        // onCameraIdle.
        googleMap.setOnCameraIdleListener(() -> MapActivity.this.onCameraIdle());

        autocompleteFragment = (AutocompleteSupportFragment) getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment);
        // Deferred until onPostCreate has signalled, because initAutoCompleteFragment uses the
        // fragment's view.
        mFragmentAvailable.then(this::initAutoCompleteFragment);

        updateMyLocationMarker();
    }

    private void updateMyLocationMarker() {
        if (googleMap == null) {
            return;
        }

        // Called again after a permission result, so the my-location layer and its button follow
        // the current permission flag.
        googleMap.setMyLocationEnabled(mLocationPermissionsGranted);
        googleMap.setOnMyLocationButtonClickListener(this);

        googleMap.getUiSettings().setMyLocationButtonEnabled(mLocationPermissionsGranted);
    }

    private void initAutoCompleteFragment() {
        autocompleteFragment.getView().setBackgroundColor(Color.WHITE);
        // Places is initialised at most once per process; later calls find it already initialised.
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), getString(R.string.libwdy1_api_key));
        }

        // Only the LatLng is used when a place is selected; ID and NAME are requested without
        // being read here.
        List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME,
                Place.Field.LAT_LNG);

        autocompleteFragment.setPlaceFields(fields);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            autocompleteFragment.getView().setOutlineAmbientShadowColor(Color.GRAY);
        }

        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(@NonNull Place place) {
                // The animation ends in a camera idle. onCameraIdle then overwrites marker with
                // the camera target and geocodes it, so the search text becomes the geocoded
                // address, not the place name.
                marker = place.getLatLng();
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker, 14));
            }

            @Override
            public void onError(@NonNull Status status) {
            }
        });
        mAutocompleteFragmentReady.signal();
    }


    private void onCameraIdle() {
        // After this the marker always equals the camera centre, whatever moved the camera.
        marker = googleMap.getCameraPosition().target;
        getCompleteAddressStringAsync(googleMap.getCameraPosition().target);
    }

    private void getLocation() {
        try {
            // getLastLocation can succeed with a null location, for example when no fix is cached.
            // Both that case and a failed task show the same toast.
            mFusedLocationProviderClient.getLastLocation().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    final Location location = task.getResult();
                    if (location != null) {
                        // Set the map's camera position
                        marker = new LatLng(location.getLatitude(), location.getLongitude());
                        // Geocodes at once; the end of the animation triggers onCameraIdle, which
                        // geocodes the same point again.
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker, 12));
                        getCompleteAddressStringAsync(marker);
                    } else {
                        Toast.makeText(this, R.string.dlg_loc_msg, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, R.string.dlg_loc_msg, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (SecurityException e) {
            Log.e(TAG, "getDeviceLocation: SecurityException: " + e.getMessage());
        }
    }

    private void getCompleteAddressStringAsync(LatLng location) {
        // getFromLocation blocks, so the lookup runs off the main thread.
        Forked.forkRunIgnoreInterrupt(() -> {
            try {
                List<Address> addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address returnedAddress = addresses.get(0);
                    StringBuilder strReturnedAddress = new StringBuilder();
                    // getMaxAddressLineIndex is inclusive, and each line is followed by a newline.
                    // Example: lines "A" and "B" give "A\nB\n". An index of -1 skips the loop and
                    // yields "".
                    for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                        strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                    }
                    address = strReturnedAddress.toString();
                    Log.w("address", strReturnedAddress.toString());
                } else {
                    Log.w("address", "No Address returned!");
                }
            } catch (IOException e) {
                // On an I/O failure the address is emptied, while the location is still returned.
                address = "";
                e.printStackTrace();
            }

            mAutocompleteFragmentReady.then(() -> autocompleteFragment.setText(address));
            Bundle result = makeBundle(address, location);
            // putExtras merges into the existing extras, so each finished lookup overwrites both
            // keys. It runs on the main thread, where the apply button reads the intent.
            main.runLater(() -> getIntent().putExtras(result));
        });
    }

    private Bundle makeBundle(String address, LatLng locationLatLng) {
        Bundle b = new Bundle();
        b.putString(ADDRESS_TAG, address);
        b.putParcelable(LOCATION_TAG, locationLatLng);
        return b;
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Re-checks permission and may start a request. Returning false when permission is missing
        // lets the map apply its default button handling.
        getLocationPermission();
        if (mLocationPermissionsGranted) {
            if (!isGPSEnabled()) {
                Toast.makeText(getBaseContext(),
                        R.string.dlg_loc_msg,
                        Toast.LENGTH_LONG).show();
                return true;
            }
            getLocation();
            return true;
        } else {
            return false;
        }
    }

    private void getLocationPermission() {
        // Either fine or coarse permission counts as granted, but a request only asks for fine.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionsGranted = true;
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ADDRESS_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == ADDRESS_REQUEST_CODE) {
            // Only the first entry is inspected, which is ACCESS_FINE_LOCATION, the only
            // permission requested.
            mLocationPermissionsGranted = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            updateMyLocationMarker();
            if (mLocationPermissionsGranted) {
                getLocation();
            }
        }
    }

    public boolean isGPSEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so a device with only network location reports false.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    
    // ctx must be an Activity, since the cast below needs one to start for a result. The bundle is
    // usually one built like createIntent's.
    public void start(Context ctx, Bundle b) {
        Intent i = new Intent(ctx, MapActivity.class);
        i.putExtras(b);
        ((Activity) ctx).startActivityForResult(i, ADDRESS_REQUEST_CODE);
    }

    // Produces the extras onCreate expects. Passing null for either argument makes onCreate ignore
    // both.
    public static Intent createIntent(Context ctx, String address, LatLng location) {
         Intent i = new Intent(ctx, MapActivity.class);
         Bundle b = new Bundle();
         b.putString(ADDRESS_TAG, address);
         b.putParcelable(LOCATION_TAG, location);
         i.putExtras(b);
         return i;
    }
   

    public static LatLng getLocation(Bundle bundle) {
        LatLng res = null;
        // The instanceof test also rejects a missing key, because getParcelable then yields null.
        if(bundle != null && bundle.getParcelable(LOCATION_TAG) instanceof LatLng) {
            res = bundle.getParcelable(LOCATION_TAG);
        }
        return res;
    }
    public static String getLocationName(Bundle bundle) {
        String result = null;
        if(bundle != null) {
            // Returns null when the bundle or the key is missing.
            result = bundle.getString(ADDRESS_TAG, null);
        }
        return result;
    }

    // Connection failures are ignored.
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }
}
