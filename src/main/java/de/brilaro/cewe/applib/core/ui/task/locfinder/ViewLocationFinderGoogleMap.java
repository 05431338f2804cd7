/*
 * Shows a store finder on a Google map, a result list fed by AdapterLocationSearch, a Places
 * autocomplete search bar, a "search again" button, a wait overlay and an optional bottom-sheet
 * detail view, all as children of one CoordinatorLayout. The constructor builds the children, and
 * the map arrives later through getMapAsync, after which onMapsAvailable installs the tap and
 * camera listeners. Every adapter change runs datasetInvalidated, which clears the map, rebuilds
 * one marker per store in adapter order and moves the camera. List taps, marker taps and the
 * bottom sheet share the selected marker and the saved camera region. Sizes and positions are set
 * by hand in onMeasure and onLayout, with the list left of the map in landscape and below it in
 * portrait. setCustomStoreLocations must come before setOptions, which tears the children down and
 * builds them again.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.geo.Locatiety;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.locfinder.autocomplete.DelayAutoCompleteTextView;
import de.brilaro.cewe.applib.core.ui.task.locfinder.autocomplete.PlaceAutocompleteAdapter;
import de.brilaro.cewe.applib.core.ui.task.locfinder.autocomplete.ViewIconBox;
import de.brilaro.cewe.applib.core.utils.UtilOrientation;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.concurrent.PostFutureCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

import std.Optional;
import std.Panic;
import std.Procedure;
import std.concurrent.Exec;

/**
 * Callers construct the view, optionally call setCustomStoreLocations and then setOptions, and
 * start a search with search(); a store is reported to the callback when its marker's info window
 * is tapped.
 */
public final class ViewLocationFinderGoogleMap extends CoordinatorLayout {
    /**
     * Size in dp used by onMeasure for a dimension whose spec is UNSPECIFIED; PADDING_FOR_BOUNDS
     * reuses the same 200 as the camera padding in pixels for bounds updates.
     */
    private static final int DIP_SIZE_UNSPECIFIED = 200;
    private static final int PADDING_FOR_BOUNDS = DIP_SIZE_UNSPECIFIED;
    /**
     * Gap in dp kept between the search bar and the edges, so a portrait bar is w minus two of
     * these gaps wide.
     */
    private static final int DIP_SEARCHBAR_PADDING = 6;
    /**
     * Upper limit in dp for the landscape list width, which onMeasure takes as min(190dp, w / 2).
     */
    private static final int DIP_LOCATIONLIST_LANDSCAPE_WIDTH_MAX = 190;
    /**
     * Zoom levels passed to CameraUpdateFactory, where a larger number is closer: ZOOM_OVERVIEW
     * for the first view and for picked points, ZOOM_POI when a single store is focused.
     */
    private static float ZOOM_OVERVIEW = 13f;
    private static float ZOOM_COUNTRY = 5f;
    private static float ZOOM_POI = 15f;
    /**
     * One entry per store that has coordinates, rebuilt from scratch by datasetInvalidated and
     * searched by marker, LatLng or store.
     */
    private final List<MarkerLocation> mMarkers;
    private final ViewIconBox<DelayAutoCompleteTextView> mSearchBar;
    private final ListView mListView;
    private final View mMapView;
    /**
     * Holds the search results; the observer registered in the constructor turns each change into
     * onAdapterRefresh.
     */
    private final AdapterLocationSearch mAdapter;
    /**
     * Places client used when an autocomplete prediction is resolved; the autocomplete adapter
     * gets a second client created in buildLayout.
     */
    private final PlacesClient mGoogleApiClient;
    /**
     * Receives the store whose marker's info window was tapped.
     */
    private Procedure<Optional<StoreLocation>> mStoreChosenCallback;
    private Runnable mOnNoStoresFoundCallback;
    /**
     * Last query passed to search(); in normal mode, autocomplete picks and "search again" do
     * nothing while it is null.
     */
    private LocationQuery mQuery;
    /**
     * MapView supplied by the caller, whose lifecycle calls come from DelegateFragment.
     */
    private MapView mMapFragment;
    /**
     * These flags start false and are only switched on by setOptions, which then rebuilds the
     * layout so they take effect.
     */
    private boolean mShowListViewAsOverlay = false;
    private boolean mHideListView = false;
    /**
     * True for the 100 ms in which the bottom sheet is closed and reopened, so onMeasure leaves
     * the list out for that gap.
     */
    private boolean mTemporarilyHideListView = false;
    private boolean mPickingFeatureEnabled = false;
    private boolean mShowClientPosition = false;
    /**
     * None until onMapReady fires; buildLayout resets it to none each time it requests the map
     * again.
     */
    private Optional<GoogleMap> mGoogleMap;
    private BitmapDescriptor mMarkerMyLocation;
    private BitmapDescriptor mMarker;
    private BitmapDescriptor mMarkerActive;
    private AppCompatButton mSearchAgainButton;
    /**
     * Camera region saved before a store is focused, restored and cleared when the bottom sheet
     * closes.
     */
    private LatLngBounds mUserSetBounds;
    /**
     * Marker placed by a map tap or a resolved place in picking mode; the old one is removed
     * before a new one is added, so at most one is kept.
     */
    private Marker mByTapCreatedMarker;
    /**
     * True until results are first zoomed to; that first zoom is not animated, and while it is
     * true a camera idle does not re-enable the "search again" button.
     */
    private boolean mFirstTimeModelIsSet;
    /**
     * Currently highlighted store marker, or null when none is selected.
     */
    private MarkerLocation mSelectedMarkerLocation;
    protected ViewPleaseWait mViewPleaseWait;

    /**
     * Translucent full-size layer behind the wait view that swallows touches while waiting.
     */
    protected View mWaitFadeLayer;
    /**
     * Forwards fragment lifecycle to the MapView; set to null once the view is detached.
     */
    protected DelegateFragment mDelegateFragment;
    /**
     * String resource used as every store marker's title, which the info window shows.
     */
    private int mTextResForSelection = R.string.locfinder_select_shop;
    private AbsExtraBottomView mExtraBottomView;
    /**
     * Bottom sheet slide offset, at most 1; it scales the sheet height taken from the map in
     * landscape and fades the search bar.
     */
    private float mExtraBottomViewSlideOffset = 0;
    /**
     * Set by destroy(); the layout retry, camera moves and datasetInvalidated check it and stop.
     */
    private boolean mDestroyed = false;
    private List<StoreLocation> mCustomStoreLocations;
    /**
     * True while the camera is being moved by code, so camera moves do not show the "search again"
     * button; cleared on camera idle.
     */
    private boolean mDeactivateSearchButton;
    /**
     * Country filter for autocomplete, only set when filterByClientCountry is true and otherwise
     * null.
     */
    private Locale mFilterLocale;

    /**
     * The adapter and its observer are created before buildLayout because buildLayout attaches the
     * adapter to the list, and mFilterLocale must be resolved first because buildLayout reads it
     * for autocomplete.
     */
    public ViewLocationFinderGoogleMap(Context context, MapView mapView,
                                       View mapContainerView,
                                       Locale filterLocale,
                                       Procedure<Optional<StoreLocation>> storeChosenCallback,
                                       int textResId,
                                       AbsExtraBottomView extraBottomView,
                                       boolean filterByClientCountry,
                                       Runnable onNoStoresFound) {

        super(context);
        mStoreChosenCallback = storeChosenCallback;
        mOnNoStoresFoundCallback = onNoStoresFound;
        mGoogleApiClient = Places.createClient(getContext());
        mFirstTimeModelIsSet = true;
        mTextResForSelection = textResId;
        mExtraBottomView = extraBottomView;

        mAdapter = new AdapterLocationSearch(context, filterLocale);

        // Both a change and an invalidation lead to the same rebuild through onAdapterRefresh.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                onAdapterRefresh();
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                onAdapterRefresh();
            }
        });


        mMapView = mapContainerView;
        mSearchBar = new ViewIconBox<>(getContext(), new DelayAutoCompleteTextView(getContext()));
        mListView = new ListView(getContext());

        mMarkers = new ArrayList<>();

        mMapFragment = mapView;
        mDelegateFragment = new DelegateFragment();
        // setDelegate destroys any MapView the fragment held before taking this one.
        mDelegateFragment.setDelegate(mMapFragment);

        if (filterByClientCountry) {
            // When filtering by client country, autocomplete is limited to the locale from the
            // client data of the XTCI module, not the filterLocale argument that the list adapter
            // receives.
            mFilterLocale = AbsApplicationCewe.getInstance(context).getCEWEModuleManager().getModule(CWMXTCIService.class).getConfigurationAbstraction().getXTCIClientData().getLocale();
        }

        // buildLayout ends with showWait, so the view starts behind the wait overlay until the
        // adapter first refreshes or setOptions hides it.
        buildLayout(mMapView);
    }

    /**
     * Schedules the rebuild on the UI thread after 100 ms; the rebuild redraws markers, then the
     * wait overlay is hidden and the search bar shown. selectLocation(LatLng) also calls it
     * directly.
     */
    private void onAdapterRefresh() {
        postDelayed(() -> {
            datasetInvalidated();
            hideWait();
            mSearchBar.setVisibility(VISIBLE);
        }, 100);
    }

    /**
     * Sets the flag that stops the layout retry, camera moves and marker rebuilds, then removes
     * everything drawn on the map if the map is ready.
     */
    public void destroy() {
        mDestroyed = true;

        System.gc();
        if (mGoogleMap.isPresent()) {
            mGoogleMap.get().clear();
        }
    }

    /**
     * Waits for a Play Services task by polling every 10 ms and returns its result, or wraps its
     * failure in ExecutionException; it sleeps the calling thread, so on the main thread it would
     * stall the UI until the task ends.
     */
    private static <T> T get(Task<T> task) throws InterruptedException, ExecutionException {
        while (!task.isComplete()) {
            Thread.sleep(10);
        }
        if (task.isSuccessful()) {
            return task.getResult();
        } else {
            throw new ExecutionException(task.getException());
        }
    }

    /**
     * Children are added in drawing order: map, list unless hidden, search bar, bottom sheet, fade
     * layer, wait view and "search again" button, so later ones draw on top. It runs from the
     * constructor and again from setOptions, requesting the map anew each time.
     */
    private void buildLayout(View mapView) {
        addView(mapView);

        // On the first run from the constructor the overlay flag is still false, so only a rebuild
        // through setOptions can give the list its translucent white background.
        if (mShowListViewAsOverlay) {
            mListView.setBackgroundColor(0xAAFFFFFF);
        } else {
            mListView.setBackgroundColor(0xFFFFFFFF);
        }
        mListView.setAdapter(mAdapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // List tap: suppresses the "search again" button before the camera animates, highlights
        // the store's marker, in picking mode records the store's coordinates, saves the visible
        // region for the sheet's close listener, then zooms to the store.
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            mDeactivateSearchButton = true;
            StoreLocation storeLocation = mAdapter.getItem(position).getStoreLocation();
            // A store without coordinates has no marker, so the lookup returns null and the old
            // marker is only un-highlighted.
            selectLocation(mSelectedMarkerLocation, getMarkerLocation(storeLocation));
            if (mPickingFeatureEnabled && storeLocation.getLatitude() != null && storeLocation.getLongitude() != null) {
                mAdapter.setLatLngForCustomPickedPoint(new LatLng(storeLocation.getLatitude().getValue(), storeLocation.getLongitude().getValue()));
            }

            if (mGoogleMap.isPresent()) {
                mUserSetBounds = mGoogleMap.asNullable().getProjection().getVisibleRegion().latLngBounds;
            }

            zoomGoogleMaps(storeLocation, ZOOM_POI, true);
            mSearchBar.clearFocus();
            if (mExtraBottomView != null) {
                configureExtraBottomView(storeLocation);
            }
        });
        if (!mHideListView) {
            addView(mListView);
        }


        // The bar is drawn at 80% opacity; the bottom sheet's slide callback later animates this
        // alpha down to 1 - offset.
        mSearchBar.setAlpha(.8f);
        mSearchBar.setBackgroundResource(R.drawable.bg_autocomplete);
        mSearchBar.getChild().setSingleLine(true);
        mSearchBar.getChild().setImeOptions(EditorInfo.IME_ACTION_DONE);
        mSearchBar.getChild().setHint(R.string.locfinder_search);

        mSearchBar.getChild().setHintTextColor(Color.parseColor("#D1D1D1"));

        PlacesClient placesClient = Places.createClient(getContext());

        // Country code comes from mFilterLocale and is null when that field is unset.
        PlaceAutocompleteAdapter adapter = new PlaceAutocompleteAdapter(getContext(),
                placesClient,
                null,
                mFilterLocale == null ? null : mFilterLocale.getCountry()
        );

        mSearchBar.getChild().setAdapter(adapter);

        // Autocomplete pick: in normal mode it runs a store search around the chosen place with
        // the saved query and the adapter's session token; in picking mode it resolves the place
        // to coordinates behind the wait overlay, which stays until hideWait runs, as in
        // setMarkerForPlaceId or an adapter refresh.
        mSearchBar.getChild().setOnItemClickListener((adapterView, view, i, l) -> {
            hideSearchAgainButton();
            if (!mPickingFeatureEnabled) {
                if (mQuery != null) {
                    AutocompletePrediction prediction = adapter.getItem(i);
                    if (prediction != null) {
                        mAdapter.search(mGoogleApiClient, mQuery, prediction.getPlaceId(), adapter.getSessionToken());
                        closeKeyboard(mSearchBar.getChild());
                    }
                }
            } else {
                AutocompletePrediction prediction = adapter.getItem(i);
                if (prediction != null) {
                    showWait();
                    mAdapter.getLatLngForPlaceId(mGoogleApiClient, prediction.getPlaceId(), this, adapter.getSessionToken());
                }
            }
        });

        mSearchBar.setVisibility(VISIBLE);
        addView(mSearchBar);

        // Must run on the main thread; until onMapReady fires, all map work is skipped or guarded
        // by isPresent.
        mGoogleMap = Optional.none();
        Exec.assertMainThread();
        mMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull GoogleMap googleMap) {
                Exec.assertMainThread();
                // Marker icons are not loaded yet at this point, which is why datasetInvalidated
                // checks mMarker before setting a store icon.
                mGoogleMap = Optional.some(googleMap);

                // the map view may not be laid out yet, so retry until it has a height
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        if (!mDestroyed) {
                            // Rechecks every 100 ms until the map container is taller than 1 px,
                            // and stops once destroy() has been called.
                            if (mapView.getHeight() > 1) {
                                onMapsAvailable(googleMap);
                            } else {
                                LoggerFactory.getLogger(getClass()).warn("callback suggests wrongly that GoogleMaps is already available, waiting...");
                                postDelayed(this, 100);
                            }
                        }
                    }
                };
                r.run();
            }
        });
        setBackgroundColor(Color.WHITE);

        // The sheet is given a BottomSheetBehavior through its layout params, and that behavior is
        // handed back to it so configureExtraBottomView can change peek height and read the state.
        if (mExtraBottomView != null) {
            LayoutParams layoutparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layoutparams.setBehavior(new BottomSheetBehavior());
            addView(mExtraBottomView, layoutparams);

            mExtraBottomView.setParentBottomSheetBehavior(BottomSheetBehavior.from(mExtraBottomView));
        }

        mWaitFadeLayer = new View(getContext());
        mWaitFadeLayer.setOnTouchListener((v, event) -> true); // prevents event propagation of touch events
        mWaitFadeLayer.setOnClickListener((view) -> {
        }); // prevents event propagation of click events
        mWaitFadeLayer.setBackgroundColor(0x66000000);
        addView(mWaitFadeLayer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mViewPleaseWait = new ViewPleaseWait(getContext());
        String text = getContext().getResources().getString(R.string.locfinder_retrieving_location);
        mViewPleaseWait.setText(text);
        mViewPleaseWait.setTextColor(Color.WHITE);
        mViewPleaseWait.setOnTouchListener((v, event) -> true); // prevents event propagation of touch events
        mViewPleaseWait.setOnClickListener((view) -> {
        }); // prevents event propagation of click events
        addView(mViewPleaseWait);

        // The overlay stays up until the first adapter refresh, or until setOptions hides it after
        // a rebuild.
        showWait();

        // Inflated without a parent, so onLayout places it by hand under the search bar.
        mSearchAgainButton = (AppCompatButton) LayoutInflater.from(getContext()).inflate(R.layout.raised_button, null);

        mSearchAgainButton.setText(R.string.locfinder_search_again_with_different_location);
        // Reruns the saved query around the centre of the visible map region; the button is hidden
        // even when no query or map exists.
        mSearchAgainButton.setOnClickListener((view -> {
            if (mQuery != null) {
                GoogleMap map = mGoogleMap.asNullable();
                if (map != null) {
                    mAdapter.search(mQuery, map.getProjection().getVisibleRegion().latLngBounds.getCenter());
                }
            }
            hideSearchAgainButton();
        }));
        addView(mSearchAgainButton);
        hideSearchAgainButton();
    }

    private void hideSearchAgainButton() {
        // Besides hiding the button, this keeps later camera moves from showing it again until the
        // camera next becomes idle.
        mDeactivateSearchButton = true;

        mSearchAgainButton.setVisibility(INVISIBLE);
        mSearchAgainButton.setEnabled(false);
    }

    /**
     * Wires the bottom sheet to one store; each call replaces the open, close and slide listeners,
     * and the landscape flag is fixed at call time. Peek height 0 means a collapsed sheet takes no
     * visible height.
     */
    private void configureExtraBottomView(StoreLocation storeLocation) {
        closeKeyboard(mSearchBar.getChild());
        mExtraBottomView.getParentBottomSheetBehavior().setPeekHeight(0);
        BottomSheetBehavior parentBottomSheetBehavior = mExtraBottomView.getParentBottomSheetBehavior();
        boolean inLandscape = UtilOrientation.isDeviceInLandscapeMode(UIController.getInstance(getContext()));
        GoogleMap map = mGoogleMap.asNullable();
        if (map != null) {
            mUserSetBounds = map.getProjection().getVisibleRegion().latLngBounds;
        }

        // On close: re-enables the search bar, shows the list again in landscape, and returns the
        // camera to the saved region without padding, or fits all results with padding when
        // nothing was saved; the saved region is cleared so the next close falls back to the
        // results.
        mExtraBottomView.setOnCloseListener(() -> {
            mDeactivateSearchButton = true;
            mSearchBar.getChild().setEnabled(true);
            if (inLandscape) {
                mListView.setVisibility(VISIBLE);
            }

            if (mUserSetBounds == null) {
                zoomGoogleMaps(getBoundsOf(), true);
            } else {
                zoomGoogleMaps(mUserSetBounds, true, false);
                mUserSetBounds = null;
            }
        });
        // On open: disables search and the button, hides the list in landscape, passes the store
        // to the sheet and zooms to it.
        mExtraBottomView.setOnOpenListener(() -> {
            hideSearchAgainButton();
            mSearchBar.getChild().setEnabled(false);
            if (inLandscape) {
                mListView.setVisibility(GONE);
            }
            mExtraBottomView.onStoreSelected(storeLocation);
            zoomGoogleMaps(storeLocation, ZOOM_POI, true);
        });
        mExtraBottomView.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // A state change triggers a new measure pass so onMeasure picks up the latest
                // slide offset.
                requestLayout();
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // Example: offset 0.25 gives a search bar alpha of 0.75; a fully open sheet
                // (offset 1) makes the bar transparent.
                mExtraBottomViewSlideOffset = Math.min(1, slideOffset);
                mSearchBar.animate().alpha(1 - mExtraBottomViewSlideOffset);
            }
        });

        // After 100 ms a collapsed sheet is opened; an expanded one is closed and opened again 100
        // ms later, with the list hidden during that gap. Any other state is left alone.
        postDelayed(() -> {
            if (parentBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                mExtraBottomView.openView();
            } else if (parentBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                mExtraBottomView.closeView();
                mTemporarilyHideListView = true;
                postDelayed(() -> {
                    mExtraBottomView.openView();
                    mTemporarilyHideListView = false;
                }, 100);
            }
        }, 100);
    }


    /**
     * Replaces the tap marker with one at the point stored in the adapter, animates to it at
     * ZOOM_OVERVIEW, closes the keyboard and ends the wait; it expects the map to be ready and a
     * point to be stored.
     */
    public void setMarkerForPlaceId() {
        LatLng latLngForCustomPickedPoint = mAdapter.getLatLngForCustomPickedPoint();
        GoogleMap map = mGoogleMap.get();
        if (mByTapCreatedMarker != null) {
            mByTapCreatedMarker.remove();
        }
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLngForCustomPickedPoint);
        mByTapCreatedMarker = map.addMarker(markerOptions);
        mByTapCreatedMarker.setIcon(mMarker);
        mGoogleMap.get().animateCamera(CameraUpdateFactory.newLatLngZoom(latLngForCustomPickedPoint, ZOOM_OVERVIEW));

        closeKeyboard(mSearchBar.getChild());
        hideWait();
    }

    /**
     * The fade layer is brought forward first and the wait view second, so the wait view ends up
     * above the fade layer and above everything else.
     */
    protected void showWait() {
        mWaitFadeLayer.bringToFront();
        mWaitFadeLayer.setVisibility(VISIBLE);

        mViewPleaseWait.bringToFront();
        mViewPleaseWait.setVisibility(VISIBLE);
    }

    protected void hideWait() {
        mWaitFadeLayer.setVisibility(GONE);
        mViewPleaseWait.setVisibility(GONE);
    }


    /**
     * Main thread only; returns none when no marker is highlighted.
     */
    public Optional<StoreLocation> getSelectedStore() {
        Exec.assertMainThread();
        if (mSelectedMarkerLocation != null) {
            return Optional.some(mSelectedMarkerLocation.getLocation());
        }
        return Optional.none();
    }

    /**
     * Finds the marker whose store coordinates equal latLng exactly and highlights it, or clears
     * the selection when none match; in picking mode the point is recorded; then a rebuild is
     * scheduled.
     */
    public void selectLocation(LatLng latLng) {
        selectLocation(mSelectedMarkerLocation, getMarkerLocation(latLng));

        if (mPickingFeatureEnabled) {
            mAdapter.setLatLngForCustomPickedPoint(latLng);
        }

        onAdapterRefresh();
    }

    /**
     * Rebuilds all map state from the adapter: optional no-result dialog, cleared markers and list
     * choice, markers for the point of interest and optional client position, one marker per
     * store, then the camera and list visibility. Nothing happens before the map is ready or after
     * destroy().
     */
    private void datasetInvalidated() {
        if (mGoogleMap.isPresent() && !mDestroyed) {
            GoogleMap map = mGoogleMap.get();

            if (mAdapter != null) {
                if (mAdapter.hasFinishedValidSearchWithoutResult()) {
                    // "New search" only dismisses the dialog; closing it also runs the no-stores
                    // callback on the main thread after the keyboard is closed.
                    Dlg.buildMessage(getContext())
                            .setMessage(R.string.locfinder_no_stores_nearby)
                            .addButton(TextRes.from(R.string.locfinder_new_search), d -> d.dismiss_2())
                            .addButtonClose(d -> {
                                d.dismiss_2();
                                main.runNow(() -> {
                                    if (mOnNoStoresFoundCallback != null) {
                                        closeKeyboard(mSearchBar.getChild());
                                        mOnNoStoresFoundCallback.run();
                                    }
                                });
                            })
                            .create()
                            .show_2();
                }
            }

            // clear() removes every marker from the map, including the tap-created one, so the
            // selection must be reset too.
            map.clear();
            mMarkers.clear();
            mListView.setSelection(AdapterView.INVALID_POSITION);
            mListView.clearChoices();
            mSelectedMarkerLocation = null;

            // The point of interest gets the my-location icon and no MarkerLocation entry, so
            // tapping it selects nothing.
            if (mAdapter.getLastKnownPointOfInterest() != null) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(mAdapter.getLastKnownPointOfInterest());

                Marker marker = map.addMarker(markerOptions);
                marker.setIcon(mMarkerMyLocation);
            }

            // The device location arrives later; its callback adds a marker, records the point as
            // the picked point and animates there at ZOOM_OVERVIEW.
            if (mShowClientPosition) {
                Locatiety
                        .getLocation(getContext(), /*5 mins*/300000, 150000)
                        .addCallback(new PostFutureCallback<Location>() {
                            @Override
                            protected void onCompleted(Location location) {
                                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                                GoogleMap map = mGoogleMap.get();

                                MarkerOptions markerOptions = new MarkerOptions();
                                markerOptions.position(latLng);

                                Marker marker = map.addMarker(markerOptions);
                                marker.setIcon(mMarkerMyLocation);
                                mAdapter.setLatLngForCustomPickedPoint(latLng);
                                mGoogleMap.get().animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, ZOOM_OVERVIEW));
                            }

                            @Override
                            protected void onFailed(Throwable e) {
                                LoggerFactory.getLogger(getClass()).warn("failed to determine location ", e);
                            }
                        });
            }

            String selectShopResponse = getResources().getString(mTextResForSelection);
            // Markers are added in adapter order. Stores without coordinates get no marker, so
            // markerIndexOf looks the list position up in the adapter.
            for (int i = 0; i < mAdapter.getCount(); i++) {
                StoreLocation location = mAdapter.getItem(i).getStoreLocation();
                if (location.getLatitude() == null || location.getLongitude() == null) {
                    continue;
                }

                LatLng latLng = new LatLng(location.getLatitude().getValue(), location.getLongitude().getValue());

                MarkerOptions markerOptions = new MarkerOptions();

                markerOptions.position(latLng);
                markerOptions.title(selectShopResponse);

                Marker marker = map.addMarker(markerOptions);
                if (mMarker != null) {
                    marker.setIcon(mMarker);
                }

                MarkerLocation markerLocation = new MarkerLocation(marker, location);
                mMarkers.add(markerLocation);
            }

            // Results are fitted only when a store has coordinates and a point of interest exists;
            // the first fit jumps without animation, later ones animate.
            if (getBoundsOf() != null && mAdapter.getLastKnownPointOfInterest() != null) {
                zoomGoogleMaps(getBoundsOf(), !mFirstTimeModelIsSet);
                mFirstTimeModelIsSet = false;
            }
            // With no results the camera shows fixed bounds and the list is hidden; if the first
            // request has finished, the search bar also gets focus and the keyboard. With results
            // the list is shown and the keyboard closed.
            if (mAdapter.getCount() == 0 && mAdapter.hasFirstRequestFinished()) {
                showEurope();
                mListView.setVisibility(GONE);
                mSearchBar.getChild().requestFocus();
                openKeyboard(mSearchBar.getChild());
            } else if (mAdapter.getCount() == 0) {
                showEurope();
                mListView.setVisibility(GONE);
            } else {
                mListView.setVisibility(VISIBLE);
                closeKeyboard(mSearchBar.getChild());
                setFocusableInTouchMode(true);
                mSearchBar.clearFocus();
            }
        }
    }

    /**
     * Builds bounds from two fixed corner points and moves there with the default padding, without
     * animation.
     */
    private void showEurope() {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        builder.include(new LatLng(55.010284, -7.772065));
        builder.include(new LatLng(41.012490, 28.946256));
        zoomGoogleMaps(builder.build(), false);
    }

    /**
     * Encloses the point of interest and every store with coordinates. Example: a point of
     * interest and one store give the box spanning both. Returns null when no store has
     * coordinates, even if a point of interest exists; main thread only.
     */
    private LatLngBounds getBoundsOf() {
        Exec.assertMainThread();

        boolean hasMarkers = false;
        LatLngBounds.Builder b = LatLngBounds.builder();
        if (mAdapter.getLastKnownPointOfInterest() != null) {
            b.include(mAdapter.getLastKnownPointOfInterest());
        }

        for (int i = 0; i < mAdapter.getCount(); i++) {
            StoreLocation storeLocation = mAdapter.getItem(i).getStoreLocation();
            if (storeLocation.getLatitude() == null
                    || storeLocation.getLongitude() == null) {
                // Prevent NullPointerException when one (or more) stores have no lat/lng values
                continue;
            }
            b.include(new LatLng(storeLocation.getLatitude().getValue(), storeLocation.getLongitude().getValue()));
            hasMarkers = true;
        }

        if (hasMarkers) {
            return b.build();
        }

        return null;
    }

    /**
     * Uses PADDING_FOR_BOUNDS on every side.
     */
    private void zoomGoogleMaps(LatLngBounds bounds, boolean animate) {
        zoomGoogleMaps(bounds, animate, true);
    }

    /**
     * Moves the camera to the given bounds, padded by PADDING_FOR_BOUNDS unless zoomPadding is false.
     */
    private void zoomGoogleMaps(LatLngBounds bounds, boolean animate, boolean zoomPadding) {
        // Camera failures are logged instead of rethrown, for example a bounds update on a map
        // whose size is too small for the padding.
        try {
            if (mGoogleMap.isPresent() && !mDestroyed) {
                System.gc();
                int padding = PADDING_FOR_BOUNDS;
                CameraUpdate cameraUpdate;
                if (animate) {
                    if (!zoomPadding) {
                        padding = 0;
                    }
                    cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                    mGoogleMap.get().animateCamera(cameraUpdate);
                } else {
                    if (!zoomPadding) {
                        padding = 0;
                    }
                    cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                    mGoogleMap.get().moveCamera(cameraUpdate);
                }

                System.gc();
            }

        } catch (Exception e) {
            LoggerFactory.getLogger(ViewLocationFinderGoogleMap.class).error("Could not move camera!", e);
        }
    }

    /**
     * In overlay mode the move always animates and goes through zoomToOffsetCenter; otherwise the
     * camera centres on latLng directly.
     */
    private void zoomGoogleMaps(LatLng latLng, float zoomLevel, boolean animate) {
        if (mGoogleMap.isPresent() && !mDestroyed) {
            if (!mShowListViewAsOverlay) {
                if (animate) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel);
                    mGoogleMap.get().animateCamera(cameraUpdate);
                } else {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel);
                    mGoogleMap.get().moveCamera(cameraUpdate);
                }
            } else {
                zoomToOffsetCenter(latLng, zoomLevel);
            }
        }
    }

    /**
     * Does nothing for a store without coordinates.
     */
    private void zoomGoogleMaps(StoreLocation storeLocation, float zoomLevel, boolean animate) {
        if (storeLocation.getLatitude() == null || storeLocation.getLongitude() == null) {
            return;
        }
        zoomGoogleMaps(new LatLng(storeLocation.getLatitude().getValue(), storeLocation.getLongitude().getValue()), zoomLevel, animate);
    }


    /**
     * Animates to position, then in portrait shifts the camera so position sits a quarter of the
     * map height above the centre. Example: map height 800 moves the point 200 px up. Orientation
     * comes from this view's measured size at call time.
     */
    private void zoomToOffsetCenter(LatLng position, float zoomLevel) {
        if (!mDestroyed) {
            boolean isLandscape = getMeasuredWidth() > getMeasuredHeight();
            mGoogleMap.get().animateCamera(CameraUpdateFactory.newLatLngZoom(position, zoomLevel), new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    if (!isLandscape) {
                        // The screen point of position plus the offset becomes the new centre, so
                        // position itself moves up by the same offset.
                        Point desiredCenterPoint = mGoogleMap.get().getProjection().toScreenLocation(position);
                        int verticalOffset = mMapView.getMeasuredHeight() / 4;
                        desiredCenterPoint.set(desiredCenterPoint.x, desiredCenterPoint.y + verticalOffset);
                        mGoogleMap.get().animateCamera(CameraUpdateFactory.newLatLng(mGoogleMap.get().getProjection().fromScreenLocation(desiredCenterPoint)));
                    }
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    /**
     * The query is kept for autocomplete picks and "search again"; results arrive through the
     * adapter observer.
     */
    public void search(LocationQuery q) {
        mQuery = q;
        mAdapter.search(getContext(), q);
    }

    /**
     * The fragment gets a random tag so several finders can live in one activity, and commitNow
     * starts its lifecycle at once; the context must resolve to an AppCompatActivity.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        AppCompatActivity activity = (AppCompatActivity) UtilsAndroid.contextToActivity(getContext());
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(mDelegateFragment, UUID.randomUUID().toString());
        transaction.commitNowAllowingStateLoss();
    }

    /**
     * Only acts while the fragment is attached; calling onDestroy directly destroys the MapView
     * through setDelegate(null), and the field is then cleared.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mDelegateFragment != null && mDelegateFragment.getHost() != null) {
            AppCompatActivity activity = (AppCompatActivity) UtilsAndroid.contextToActivity(getContext());
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.detach(mDelegateFragment);
            transaction.commitNowAllowingStateLoss();
            mDelegateFragment.onDestroy();
            mDelegateFragment = null;
        }
    }

    /**
     * Options can only switch flags on; a null array changes nothing. Custom store locations are
     * handed to the adapter, so setCustomStoreLocations must be called first, otherwise only a
     * warning is logged.
     */
    protected void setOptions(LocationFinderFactory.FinderOptions... finderOptions) {
        if (finderOptions != null) {
            for (LocationFinderFactory.FinderOptions option : finderOptions) {
                switch (option) {
                    case CUSTOM_PICKER:
                        mPickingFeatureEnabled = true;
                        break;
                    case SHOW_LISTVIEW_AS_OVERLAY:
                        mShowListViewAsOverlay = true;
                        break;
                    case HIDE_LISTVIEW:
                        mHideListView = true;
                        break;
                    case SHOW_CLIENT_POSITION:
                        mShowClientPosition = true;
                        break;
                    default:
                        break;
                }
            }
            // All children are removed and buildLayout adds the same map, list and search bar
            // again, with a new fade layer, wait view and button, and requests the map anew.
            removeAllViews();
            if (mCustomStoreLocations != null) {
                mAdapter.setJPEGMetaLocations(mCustomStoreLocations);
            } else {
                LoggerFactory.getLogger(ViewLocationFinderGoogleMap.class)
                        .warn("You must call setCustomStoreLocations before setOptions");
            }
            buildLayout(mMapView);
            // Undoes the showWait that buildLayout ends with.
            hideWait();
        }
    }

    public void setCustomStoreLocations(List<StoreLocation> customStoreLocations) {
        mCustomStoreLocations = customStoreLocations;
    }

    /**
     * The point set by map taps, list taps in picking mode, place picks or the client position.
     */
    public LatLng getCustomPickedCoordinates() {
        return mAdapter.getLatLngForCustomPickedPoint();
    }

    /**
     * Runs once the map container has a height: loads the three marker icons, zooms to
     * ZOOM_OVERVIEW and installs the marker, info window, map tap and camera listeners.
     */
    private void onMapsAvailable(GoogleMap googleMap) {
        mMarker = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker);
        mMarkerActive = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker_active);
        mMarkerMyLocation = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_mylocation);

        googleMap.animateCamera(CameraUpdateFactory.zoomTo(ZOOM_OVERVIEW));

        googleMap.setOnMarkerClickListener(marker -> {
            Exec.assertMainThread();

            // The info window is shown only without a bottom sheet, because with a sheet the store
            // details appear there instead.
            if (marker != null && mExtraBottomView == null) {
                marker.showInfoWindow();
            }

            if (marker != null) {
                MarkerLocation markerLocation = getMarkerLocation(marker);
                // Markers outside mMarkers, such as the point of interest or the tap marker, give
                // null and change nothing; tapping the selected marker again is ignored.
                if (markerLocation != null && markerLocation != mSelectedMarkerLocation) {
                    selectLocation(mSelectedMarkerLocation, markerLocation);

                    // markerIndexOf returns the list position of the marker's store.
                    int index = markerIndexOf(markerLocation);
                    mListView.setItemChecked(index, true);
                    mListView.smoothScrollToPosition(index);

                    if (mExtraBottomView != null) {
                        configureExtraBottomView(markerLocation.getLocation());
                    }
                }
            }
            // Returning true consumes the tap, so the map's default marker handling does not run.
            return true;
        });
        // Reports the tapped marker's store through the store-chosen callback.
        googleMap.setOnInfoWindowClickListener(
                marker -> {
                    Exec.assertMainThread();

                    MarkerLocation markerLocation = getMarkerLocation(marker);

                    if (markerLocation != null) {
                        if (mStoreChosenCallback != null) {
                            mStoreChosenCallback.apply(Optional.some(markerLocation.getLocation()));
                        }
                    }
                });

        // Picking mode: each tap replaces the single tap marker and records the point, without
        // touching the store selection.
        if (mPickingFeatureEnabled) {
            googleMap.setOnMapClickListener(latLng -> {
                if (mByTapCreatedMarker != null) {
                    mByTapCreatedMarker.remove();
                }
                LatLng position = new LatLng(latLng.latitude, latLng.longitude);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(position);
                mByTapCreatedMarker = googleMap.addMarker(markerOptions);
                mByTapCreatedMarker.setIcon(mMarker);

                mAdapter.setLatLngForCustomPickedPoint(position);
            });
        } else {
            // Normal mode: a tap on empty map clears the highlighted store, the list choice and
            // search focus.
            googleMap.setOnMapClickListener(latLng -> {
                selectLocation(mSelectedMarkerLocation, null);
                mListView.setItemChecked(-1, true);
                mListView.smoothScrollToPosition(-1);
                mSearchBar.clearFocus();
            });
        }

        // Example: a list tap sets the suppress flag, the animation's moves are ignored, idle
        // clears the flag, and the user's next drag shows the button.
        googleMap.setOnCameraMoveListener(this::showSearchAgainButton);
        googleMap.setOnCameraIdleListener(() -> {
            if (!mFirstTimeModelIsSet) {
                mDeactivateSearchButton = false;
            }
        });
    }

    private void showSearchAgainButton() {
        // The button never appears while the bottom sheet is open.
        boolean isOpen = mExtraBottomView != null && mExtraBottomView.isOpen();
        if (!mDeactivateSearchButton && !isOpen) {
            mSearchAgainButton.setEnabled(true);
            mSearchAgainButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Compares stores by identity, unlike getMarkerLocation(StoreLocation), and returns -1 when
     * the store is not in the adapter.
     */
    private int markerIndexOf(MarkerLocation markerLocation) {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.getItem(i).getStoreLocation() == markerLocation.getLocation()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Either argument may be null; the old marker gets the normal icon, the new one the active
     * icon, and the new one becomes the selection.
     */
    private void selectLocation(MarkerLocation oldMarker, MarkerLocation newMarker) {
        if (oldMarker != null) {
            oldMarker.getMarker().setIcon(mMarker);
        }
        if (newMarker != null) {
            newMarker.getMarker().setIcon(mMarkerActive);
        }
        mSelectedMarkerLocation = newMarker;
    }

    /**
     * Returns null for markers not built by datasetInvalidated.
     */
    private MarkerLocation getMarkerLocation(Marker marker) {
        for (MarkerLocation markerLocation : mMarkers) {
            if (markerLocation.getMarker().equals(marker)) {
                return markerLocation;
            }
        }
        return null;
    }

    /**
     * Needs an exact double match; reading the coordinates without checks is safe from null
     * because datasetInvalidated adds only stores that have both.
     */
    private MarkerLocation getMarkerLocation(LatLng latLng) {
        for (MarkerLocation markerLocation : mMarkers) {
            if (new LatLng(markerLocation.getLocation().getLatitude().getValue(), markerLocation.getLocation().getLongitude().getValue()).equals(latLng)) {
                return markerLocation;
            }
        }
        return null;
    }

    /**
     * Uses StoreLocation.equals, so an equal store from another list still matches.
     */
    private MarkerLocation getMarkerLocation(StoreLocation storeLocation) {
        for (MarkerLocation markerLocation : mMarkers) {
            if (markerLocation.getLocation().equals(storeLocation)) {
                return markerLocation;
            }
        }
        return null;
    }

    protected Optional<GoogleMap> getGoogleMap() {
        return mGoogleMap;
    }

    /**
     * Links a map marker to the store it was drawn for.
     */
    private static class MarkerLocation {
        private final StoreLocation mLocation;
        private final Marker mMarker;

        public MarkerLocation(Marker marker, StoreLocation location) {
            mLocation = location;
            mMarker = marker;
        }

        public Marker getMarker() {
            return mMarker;
        }

        public StoreLocation getLocation() {
            return mLocation;
        }
    }

    /**
     * Headless fragment that forwards start, resume, pause, stop and low-memory calls to the
     * MapView; the first of onDetach, onDestroyView or onDestroy destroys the MapView, and later
     * ones find no delegate.
     */
    public static class DelegateFragment extends Fragment {
        protected MapView mDelegate;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LoggerFactory.getLogger(getClass()).info("Hello from MapViewFragment!");
        }

        @Override
        public void onStart() {
            super.onStart();
            if (mDelegate != null) {
                mDelegate.onStart();
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            if (mDelegate != null) {
                mDelegate.onResume();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            if (mDelegate != null) {
                mDelegate.onPause();
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            if (mDelegate != null) {
                mDelegate.onStop();
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            setDelegate(null);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            setDelegate(null);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            setDelegate(null);
        }


        /**
         * The previous MapView is destroyed before being replaced, so passing null is how the
         * delegate is torn down.
         */
        public void setDelegate(MapView mapView) {
            if (mDelegate != null) {
                mDelegate.onDestroy();
            }
            mDelegate = mapView;
        }

        @Override
        public void onLowMemory() {
            super.onLowMemory();
            if (mDelegate != null) {
                mDelegate.onLowMemory();
            }
        }
    }

    /**
     * AT_MOST and EXACTLY use the given size, UNSPECIFIED uses 200dp. Landscape: the visible list
     * is min(190dp, w/2) wide and the map takes the rest, less the sheet height times its slide
     * offset. Portrait: the visible list takes h/2 under the map, e.g. h 1600 gives map 800 and
     * list 800.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w, h;

        int ws = MeasureSpec.getMode(widthMeasureSpec);
        switch (ws) {
            case MeasureSpec.AT_MOST:
                w = MeasureSpec.getSize(widthMeasureSpec);
                break;
            case MeasureSpec.EXACTLY:
                w = MeasureSpec.getSize(widthMeasureSpec);
                break;
            case MeasureSpec.UNSPECIFIED:
                w = UIProperties.dipToPix(DIP_SIZE_UNSPECIFIED);
                break;
            default:
                throw new Panic();
        }

        int hs = MeasureSpec.getMode(heightMeasureSpec);
        switch (hs) {
            case MeasureSpec.AT_MOST:
                h = MeasureSpec.getSize(heightMeasureSpec);
                break;
            case MeasureSpec.EXACTLY:
                h = MeasureSpec.getSize(heightMeasureSpec);
                break;
            case MeasureSpec.UNSPECIFIED:
                h = UIProperties.dipToPix(DIP_SIZE_UNSPECIFIED);
                break;
            default:
                throw new Panic();
        }


        int mapViewWidth, mapViewHeight, listViewWidth, listViewHeight, searchBarWidth;

        int extraBottomHeight = 0;
        boolean inLandscapeMode = UtilOrientation.isDeviceInLandscapeMode(UIController.getInstance(getContext()));
        if (mExtraBottomView != null && inLandscapeMode) {
            // The sheet only takes height from the map in landscape; in portrait this stays 0.
            extraBottomHeight = (int) (mExtraBottomView.getHeight() * mExtraBottomViewSlideOffset);
        }

        if (inLandscapeMode) {
            int usedWidth = (
                    // list view
                    (!mHideListView && !mTemporarilyHideListView && mListView.getVisibility() == VISIBLE
                            ? Math.min(UIProperties.dipToPix(DIP_LOCATIONLIST_LANDSCAPE_WIDTH_MAX), w / 2) : 0));

            mapViewWidth = (w - usedWidth); // map view fits between list view and extra bottom view
            mapViewHeight = (h - extraBottomHeight);

            listViewWidth = usedWidth;
            listViewHeight = h;

            // search bar width depends on whether the list view is hidden
            searchBarWidth = (!mHideListView && !mTemporarilyHideListView ?
                    w / 2 - UIProperties.dipToPix(DIP_SEARCHBAR_PADDING) * 2 : w - UIProperties.dipToPix(DIP_SEARCHBAR_PADDING) * 2);
        } else {
            int listViewMaxHeight = 0;
            if (!mHideListView && !mTemporarilyHideListView && mListView.getVisibility() == VISIBLE) {
                listViewMaxHeight = h / 2; // use half screen for listview
            }

            int usedHeight = Math.max(0, Math.max(listViewMaxHeight, extraBottomHeight));
            mapViewWidth = w; // map view fits between list view and extra bottom view
            mapViewHeight = (h - usedHeight);

            listViewWidth = w;
            listViewHeight = listViewMaxHeight;

            searchBarWidth = w - UIProperties.dipToPix(DIP_SEARCHBAR_PADDING) * 2;
        }

        mListView.measure(MeasureSpec.makeMeasureSpec(listViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(listViewHeight, MeasureSpec.EXACTLY));
        mMapView.measure(MeasureSpec.makeMeasureSpec(mapViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mapViewHeight, MeasureSpec.EXACTLY));
        mSearchBar.measure(MeasureSpec.makeMeasureSpec(searchBarWidth, MeasureSpec.EXACTLY), ViewGroup.LayoutParams.WRAP_CONTENT);

        // The fade layer and wait view are measured with this view's own specs.
        mWaitFadeLayer.measure(widthMeasureSpec, heightMeasureSpec); // full-size
        mViewPleaseWait.measure(widthMeasureSpec, heightMeasureSpec); // full-size

        mSearchAgainButton.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (UtilOrientation.isDeviceInLandscapeMode(UIController.getInstance(getContext()))) {
            // Landscape: list at the left edge, map to its right, search bar centred over the map
            // 6dp below its top, and the button centred under the bar.
            mListView.layout(0, 0, mListView.getMeasuredWidth(), mListView.getMeasuredHeight());

            int lvt = mListView.getTop();
            int lvr = mListView.getRight();
            mMapView.layout(lvr, lvt, lvr + mMapView.getMeasuredWidth(), lvt + mMapView.getMeasuredHeight());

            int sbt = UIProperties.dipToPix(DIP_SEARCHBAR_PADDING) + mMapView.getTop();
            int sbl = mMapView.getMeasuredWidth() / 2 - mSearchBar.getMeasuredWidth() / 2 + mMapView.getLeft();

            mSearchBar.layout(sbl, sbt, sbl + mSearchBar.getMeasuredWidth(), sbt + mSearchBar.getMeasuredHeight());

            int syb = mSearchBar.getBottom();
            int sax = sbl + (mSearchBar.getMeasuredWidth() / 2 - mSearchAgainButton.getMeasuredWidth() / 2);
            mSearchAgainButton.layout(sax, syb, sax + mSearchAgainButton.getMeasuredWidth(), syb + mSearchAgainButton.getMeasuredHeight());
        } else {
            // Portrait: map at the top, list directly below, search bar centred across the map
            // width.
            mMapView.layout(0, 0, mMapView.getMeasuredWidth(), mMapView.getMeasuredHeight());

            int lvt = mMapView.getBottom();
            int lvl = mMapView.getLeft();
            mListView.layout(lvl, lvt, lvl + mListView.getMeasuredWidth(), lvt + mListView.getMeasuredHeight());

            int sbt = UIProperties.dipToPix(DIP_SEARCHBAR_PADDING) + mMapView.getTop();
            int sbl = mMapView.getMeasuredWidth() / 2 - mSearchBar.getMeasuredWidth() / 2;
            mSearchBar.layout(sbl, sbt, sbl + mSearchBar.getMeasuredWidth(), sbt + mSearchBar.getMeasuredHeight());
            int syb = mSearchBar.getBottom();
            int sax = sbl + (mSearchBar.getMeasuredWidth() / 2 - mSearchAgainButton.getMeasuredWidth() / 2);
            mSearchAgainButton.layout(sax, syb, sax + mSearchAgainButton.getMeasuredWidth(), syb + mSearchAgainButton.getMeasuredHeight());
        }
        // The fade layer fills the view and the wait view is centred in it.
        mWaitFadeLayer.layout(0, 0, r - l, b - t);
        mViewPleaseWait.layout(getMeasuredWidth() / 2 - mViewPleaseWait.getMeasuredWidth() / 2,
                getMeasuredHeight() / 2 - mViewPleaseWait.getMeasuredHeight() / 2,
                getMeasuredWidth() / 2 + mViewPleaseWait.getMeasuredWidth() / 2,
                getMeasuredHeight() / 2 + mViewPleaseWait.getMeasuredHeight() / 2);
    }

    private void closeKeyboard(View container) {
        // Hides the keyboard using the window token of the given view.
        UtilsAndroid.closeKeyboard(getContext(), container.getWindowToken());
    }

    private void openKeyboard(View container) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks the input method to show even though the request did not come from the
        // user.
        imm.showSoftInput(container, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Returns the sheet's own result, or false when there is no sheet.
     */
    public boolean closeExtraView() {
        if (mExtraBottomView != null) {
            return mExtraBottomView.closeView();
        }
        return false;
    }
}
