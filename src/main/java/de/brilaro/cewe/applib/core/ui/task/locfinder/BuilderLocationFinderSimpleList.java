/*
 * Builds a LocationFinder backed by a plain store list instead of a map. The setters collect
 * locale, selection text, bottom view, partner-country restriction and a no-stores callback, and
 * create() returns a CoordinatorLayout container holding a ViewLocationFinderSimpleList. The
 * container forwards search, store selection and closing the extra view to the inner list.
 * Options, custom locations, location selection, picked coordinates, hiding the wait indicator and
 * destroy are accepted but do nothing. Creation must run on the main thread.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.gms.maps.model.LatLng;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.xtci.model.StoreLocation;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import std.Optional;
import std.Procedure;
import std.concurrent.Exec;

public class BuilderLocationFinderSimpleList {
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
     * Read, together with mOnNoStoresFoundCallback, by the inner container inside onCreateView.
     * Changes made after create() do not reach a finder that is already built.
     */
    private boolean mFilterLocale;

    public BuilderLocationFinderSimpleList(@NonNull Context context) {
        mContext = context;
    }


    public BuilderLocationFinderSimpleList setLocale(@Nullable Locale locale) {
        mLocale = locale;
        return this;
    }



    public BuilderLocationFinderSimpleList setRestrictToPartnerCountry(boolean b) {
        mFilterLocale = b;
        return this;
    }

    public BuilderLocationFinderSimpleList setTextResForSelection(int textResForSelection) {
        mTextResForSelection = textResForSelection;
        return this;
    }

    public BuilderLocationFinderSimpleList setExtraBottomView(@Nullable AbsExtraBottomView extraBottomView) {
        mExtraBottomView = extraBottomView;
        return this;
    }

    public BuilderLocationFinderSimpleList setOnNoStoresFoundCallback(@Nullable Runnable runnable) {
        mOnNoStoresFoundCallback = runnable;
        return this;
    }

    /**
     * Each call builds a new container and list, so the builder can be reused.
     */
    public LocationFinder create() {
        return new ContainerLocationFinderSimpleList(mContext, mLocale, mTextResForSelection, mExtraBottomView);
    }

    /**
     * Hosting view for the ViewLocationFinderSimpleList
     */
    private class ContainerLocationFinderSimpleList extends CoordinatorLayout implements LocationFinder {
        /**
         * Empty until onCreateView runs. The list is also held as a child view through addView,
         * which keeps it reachable while it is attached.
         */
        private WeakReference<ViewLocationFinderSimpleList> mFinder = new WeakReference<>(null);

        private LocationQuery mQuery;
        private Procedure<Optional<StoreLocation>> mStoreChosenCallback;

        public ContainerLocationFinderSimpleList(@NonNull Context context, @Nullable Locale locale, int textResForSelection, @Nullable AbsExtraBottomView extraBottomView) {
            super(context);

            // The list is built during create().
            onCreateView(locale, textResForSelection, extraBottomView);
        }


        public void onCreateView(@Nullable Locale locale, int textResForSelection, @Nullable AbsExtraBottomView extraBottomView) {
            Exec.assertMainThread();

            // Here the no-stores callback comes before the filter flag, the reverse of the order
            // the map variant passes them. Selections are routed through mStoreChosenCallback as
            // it stands when a store is chosen.
            ViewLocationFinderSimpleList finder = new ViewLocationFinderSimpleList(getContext(),
                    locale, storeLocationOptional -> {
                // re-route actions inside the view-finder to this outer finder
                if (mStoreChosenCallback != null) {
                    mStoreChosenCallback.apply(storeLocationOptional);
                }
            }, textResForSelection, extraBottomView, mOnNoStoresFoundCallback, mFilterLocale);
            mFinder = new WeakReference<>(finder);
            // From the constructor mQuery is still null, so this replay only acts on a later call
            // of onCreateView.
            if (mQuery != null) {
                finder.search(mQuery);
            }

            addView(finder);
        }

        @Override
        public void search(@NonNull LocationQuery locationQuery) {
            Exec.assertMainThread();
            // The query is stored before forwarding, so onCreateView can replay it.
            mQuery = locationQuery;
            ViewLocationFinderSimpleList finder = mFinder.get();
            if (finder != null) {
                finder.search(locationQuery);
            }
        }

        @NonNull
        @Override
        public Optional<StoreLocation> getSelectedStore() {
            ViewLocationFinderSimpleList finder = mFinder.get();
            if (finder != null) {
                return finder.getSelectedStore();
            }
            // Returns an empty selection once the list has been cleared.
            return Optional.none();
        }

        @Override
        public void setOnStoreChosenCallback(@Nullable Procedure<Optional<StoreLocation>> onStoreChosenCallback) {
            mStoreChosenCallback = onStoreChosenCallback;
        }

        /**
         * FinderOptions have no effect on the list finder.
         */
        @Override
        public void setOptions(LocationFinderFactory.FinderOptions... options) {
            // dont care
        }

        @Override
        public void hideWait() {
            //not supported
        }

        @Override
        public LatLng getLastSelectedPlaceId() {
            // The list offers no map picking, so there are never coordinates to return.
            return null;
        }

        @Override
        public void setCustomStoreLocations(List<StoreLocation> locations) {
            //not supported
        }

        @Override
        public boolean closeExtraView() {
            ViewLocationFinderSimpleList finder = mFinder.get();
            // Delegates directly to the list, with no check that it is still present.
            return finder.closeExtraView();
        }

        @Override
        public void selectLocation(LatLng latLng) {
            // not supported
        }

        @Override
        public View getView() {
            return this;
        }

        /**
         * Nothing is released; the list stays attached to the container.
         */
        @Override
        public void destroy() {
            //not supported
        }
    }

}
