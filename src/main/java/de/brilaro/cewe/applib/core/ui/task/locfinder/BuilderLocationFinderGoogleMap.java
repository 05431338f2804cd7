/*
 * Builds a LocationFinder backed by a Google map. The setters collect locale, selection text,
 * bottom view, partner-country restriction and a no-stores callback, and create() builds a
 * CoordinatorLayout container that at once creates a MapView and an inner
 * ViewLocationFinderGoogleMap. The container forwards each LocationFinder call to that inner view
 * through a weak reference. It also keeps the query, options and custom locations so onCreateView
 * can replay them. Creation must run on the main thread, because onCreateView asserts it.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.utils.Compat;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.log.Log;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import std.Optional;
import std.Procedure;
import std.concurrent.Exec;

/**
 * Factory responsible for creating location-finder-views which can be embedded inside other views
 * or active containers.
 *
 * @see LocationFinder
 */
public final class BuilderLocationFinderGoogleMap {


    @NonNull
    private Context mContext;
    @Nullable
    private Locale mLocale;
    /**
     * Selection text used unless setTextResForSelection overrides it.
     */
    private int mTextResForSelection = R.string.locfinder_select_shop;
    @Nullable
    private AbsExtraBottomView mExtraBottomView;
    @Nullable
    private  Runnable mOnNoStoresFoundCallback;
    /**
     * The inner container reads this flag and mOnNoStoresFoundCallback straight from the builder
     * inside onCreateView, not through constructor arguments. Changing them after create()
     * therefore does not reach a finder that is already built.
     */
    private boolean mFilterLocale;


    public BuilderLocationFinderGoogleMap(@NonNull Context context) {
        mContext = context;
    }


    public BuilderLocationFinderGoogleMap setLocale(@Nullable Locale locale) {
        mLocale = locale;
        return this;
    }

    /**
     * Sets whether the store search is restricted to the current partner-country, if any is set.
     */
    public BuilderLocationFinderGoogleMap setRestrictToPartnerCountry(boolean b) {
        mFilterLocale = b;
        return this;
    }

    public BuilderLocationFinderGoogleMap setTextResForSelection(int textResForSelection) {
        mTextResForSelection = textResForSelection;
        return this;
    }

    public BuilderLocationFinderGoogleMap setExtraBottomView(@Nullable AbsExtraBottomView extraBottomView) {
        mExtraBottomView = extraBottomView;
        return this;
    }

    public BuilderLocationFinderGoogleMap setOnNoStoresFoundCallback(@Nullable Runnable runnable) {
        mOnNoStoresFoundCallback = runnable;
        return this;
    }

    /**
     * Each call builds a new container and map view, so the builder can be reused.
     */
    public LocationFinder create() {
        return new ContainerLocationFinderGoogleMap(mContext, mLocale, mTextResForSelection, mExtraBottomView);
    }

    /**
     * Hosting view for the ViewLocationFinderGoogleMap
     */
    private class ContainerLocationFinderGoogleMap extends CoordinatorLayout implements LocationFinder {
        /**
         * Starts as an empty reference so methods can call get() before onCreateView has run. The
         * finder is also held as a child view through addView, which keeps it reachable while it
         * is attached.
         */
        private WeakReference<ViewLocationFinderGoogleMap> mFinder = new WeakReference<>(null);

        private LocationQuery mQuery;
        private LocationFinderFactory.FinderOptions[] mOptions;
        private Procedure<Optional<StoreLocation>> mStoreChosenCallback;
        private List<StoreLocation> mPseudoLocations;

        public ContainerLocationFinderGoogleMap(@NonNull Context context, @Nullable Locale locale, int textResForSelection, @Nullable AbsExtraBottomView extraBottomView) {
            super(context);

            // The whole view tree, including the map, is built during create().
            onCreateView(locale, textResForSelection, extraBottomView);
        }


        public void onCreateView(@Nullable Locale locale, int textResForSelection, @Nullable AbsExtraBottomView extraBottomView) {
            Exec.assertMainThread();
            // A non-success code is only logged; setup continues regardless.
            int errorCode = MapsInitializer.initialize(getContext().getApplicationContext());
            if (errorCode != ConnectionResult.SUCCESS) {
                Log.e(getClass(), String.format("initialize returned %d, keenly going on...", errorCode));
            }


            MapView mapView = new MapView(getContext());
            // The map starts with an empty Bundle, so no saved state is restored, and it is
            // resumed right away instead of following the host's lifecycle.
            mapView.onCreate(new Bundle());
            mapView.onResume();

            setId(Compat.generateViewId());
            // The lambda reads mStoreChosenCallback when a store is chosen, not when the view is
            // built. A callback set after create() still receives selections, and with no callback
            // set they are dropped.
            ViewLocationFinderGoogleMap finder = new ViewLocationFinderGoogleMap(getContext(),
                    mapView, mapView, locale, storeLocationOptional -> {
                // re-route actions inside the view-finder to this outer finder
                if (mStoreChosenCallback != null) {
                    mStoreChosenCallback.apply(storeLocationOptional);
                }
            }, textResForSelection, extraBottomView, mFilterLocale, mOnNoStoresFoundCallback);
            mFinder = new WeakReference<>(finder);
            // When reached from the constructor, mQuery, mPseudoLocations and mOptions are still
            // null. These replays only act when onCreateView runs again after values were stored.
            if (mQuery != null) {
                finder.search(mQuery);
            }
            if (mPseudoLocations != null) {
                finder.setCustomStoreLocations(mPseudoLocations);
            }
            if (mOptions != null) {
                finder.setOptions(mOptions);
            }
            addView(finder);
        }

        @Override
        public void search(@NonNull LocationQuery locationQuery) {
            Exec.assertMainThread();
            // The query is stored before forwarding, so a later onCreateView can replay it; with
            // no finder it is only stored.
            mQuery = locationQuery;
            ViewLocationFinderGoogleMap finder = mFinder.get();
            if (finder != null) {
                finder.search(locationQuery);
            }
        }

        @NonNull
        @Override
        public Optional<StoreLocation> getSelectedStore() {
            ViewLocationFinderGoogleMap finder = mFinder.get();
            if (finder != null) {
                return finder.getSelectedStore();
            }
            // Returns an empty selection once the finder has been cleared.
            return Optional.none();
        }

        @Override
        public void setOnStoreChosenCallback(@Nullable Procedure<Optional<StoreLocation>> onStoreChosenCallback) {
            mStoreChosenCallback = onStoreChosenCallback;
        }

        @Override
        public void setOptions(LocationFinderFactory.FinderOptions... options) {
            // Kept for replay in onCreateView, as setCustomStoreLocations does with
            // mPseudoLocations.
            mOptions = options;
            ViewLocationFinderGoogleMap finder = mFinder.get();
            if (finder != null) {
                finder.setOptions(options);
            }
        }

        @Override
        public void hideWait() {
            ViewLocationFinderGoogleMap finder = mFinder.get();
            if (finder != null) {
                finder.hideWait();
            }
        }

        @Override
        public LatLng getLastSelectedPlaceId() {
           ViewLocationFinderGoogleMap finder = mFinder.get();
           LatLng latLng = null;
            try {
                // If the finder has been cleared, this throws a NullPointerException, which is
                // caught here. That case, and any other exception from the finder, makes the
                // method return null.
                latLng = finder.getCustomPickedCoordinates();
            } catch (Exception e) {
                e.printStackTrace();
            } return latLng;
        }

        @Override
        public void setCustomStoreLocations(List<StoreLocation> locations) {
            ViewLocationFinderGoogleMap finder = mFinder.get();

            mPseudoLocations = locations;

            if (finder != null) {
                finder.setCustomStoreLocations(locations);
            }
        }

        @Override
        public boolean closeExtraView() {
            return mFinder.get().closeExtraView();
        }

        @Override
        public void selectLocation(LatLng latLng) {
            ViewLocationFinderGoogleMap finder = mFinder.get();
            if (finder != null) {
                finder.selectLocation(latLng);
            }
        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        public void destroy() {
            ViewLocationFinderGoogleMap finder = mFinder.get();
            if (finder != null) {
                // Only the inner finder is destroyed; the container and its stored query, options
                // and locations remain.
                finder.destroy();
            }
        }
    }

}
