/*
 * Gives an activity with no service container of its own one, hosted in a tagged headless
 * fragment. init takes the Application's container when the Application is a
 * ServiceContainerHolder, switches to a container from a new ServiceActivityEvents when no module
 * exports that type, then declares or starts a ServicePermissions module. onDetach stops only what
 * this instance added. fromContext finds or creates the fragment, and a pending map covers the gap
 * between creation and the deferred fragment add.
 */
package de.brilaro.cewe.applib.core.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.utils.UtilsAndroid;

import java.util.Map;
import java.util.WeakHashMap;

import std.services.ServiceContainer;
import std.services.ServiceContainerHolder;
import std.services.ServiceDSL;

/**
 * A special Fragment which provides a {@link ServiceContainer} and adds a {@link ServiceActivityEvents}
 * and a {@link ServicePermissions} module, if they are not yet present.
 */
public class ServiceContainerFragment extends Fragment implements ServiceContainerHolder {

    private static final String sTag = ServiceContainerFragment.class.getName();
    // Fragments created by fromContext whose deferred add has not run yet.
    private static final Map<FragmentActivity, ServiceContainerFragment> sPending = new WeakHashMap<>();
    private ServiceContainerHolder mHolder;
    private boolean mAddedActivity;
    private boolean mAddedPerm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getActivity() != null) {
            init(getActivity());
        }

    }

    /**
     * Runs from fromContext, onAttach and onCreate; the mHolder check lets only the first call
     * count, so a fragment added later by fromContext keeps the container it already set up.
     */
    public void init(FragmentActivity activity) {
        // only initialize once
        if(mHolder != null) {
            return;
        }

        if(activity.getApplication() instanceof ServiceContainerHolder) {
            mHolder = (ServiceContainerHolder) activity.getApplication();
        }

        // While mHolder is still null, isPresent returns false, so this branch also supplies the
        // container; it replaces an Application holder that lacks ServiceActivityEvents.
        if(!isPresent(ServiceActivityEvents.class)) {
            mHolder = new ServiceActivityEvents<>(activity)::getServiceContainer;
            getServiceContainer().start(ServiceActivityEvents.class);
            mAddedActivity = true;
        }

        if(!isPresent(ServicePermissions.class)) {

            // The module declares fields for ServiceActivityEvents and Activity; its export lambda
            // builds ServicePermissions from requireActivityEvents when it is called.
            mHolder.getServiceContainer().declare(new ServiceDSL.Module() {

                ServiceDSL.require<ServiceActivityEvents> requireActivityEvents;
                ServiceDSL.require<Activity> requireActivity;

                ServiceDSL.export<ServicePermissions<FragmentActivity>> export = () -> new ServicePermissions<>(requireActivityEvents.require());
            }).start();

            mAddedPerm = true;

        }
        else {
            mHolder.getServiceContainer().start(ServicePermissions.class);
        }

    }

    private <T> boolean isPresent(Class<T> c) {

        if(mHolder != null) {
            for (ServiceContainer.DeclaredModule m : mHolder.getServiceContainer().getModules()) {
                if (m.exportsType(c))
                    return true;
            }
        }
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        init((FragmentActivity)(UtilsAndroid.contextToActivity(context)));
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if(mAddedActivity) {
            getServiceContainer().stop(Activity.class);
            getServiceContainer().stop(ServiceActivityEvents.class);
        }
        if(mAddedPerm) {
            getServiceContainer().stop(ServicePermissions.class);
        }
        // Clearing mHolder and both flags lets a later onAttach run init again from scratch.
        mHolder = null;

        mAddedActivity = false;
        mAddedPerm = false;
    }

    @Override
    public ServiceContainer getServiceContainer() {
        // mHolder is null before init and after onDetach, so this throws NullPointerException
        // then.
        return mHolder.getServiceContainer();
    }

    public static ServiceContainerHolder fromContext(Context c) {
        AppCompatActivity activity = (AppCompatActivity) UtilsAndroid.contextToActivity(c);
        if (activity instanceof ServiceContainerHolder) {
            return (ServiceContainerHolder) activity;
        } else {
            FragmentManager fm = activity.getSupportFragmentManager();

            ServiceContainerFragment fragment = (ServiceContainerFragment) fm.findFragmentByTag(sTag);
            // The pending map is checked because a fragment created by an earlier call may not be
            // added yet, and findFragmentByTag would miss it; without this, two calls could create
            // two fragments.
            if (fragment == null) {
                fragment = sPending.get(activity);
            }
            if (fragment != null) {
                return fragment;
            } else {
                fragment = new ServiceContainerFragment();
                final ServiceContainerFragment asFragment = fragment;
                // init runs at once so the returned holder works before the fragment is attached;
                // onAttach and onCreate later find mHolder set and do nothing.
                fragment.init(activity);
                sPending.put(activity, fragment);
                main.runLater(() -> {
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    FragmentTransaction tx = fragmentManager.beginTransaction();
                    tx.add(asFragment, sTag);
                    // The entry is removed before commitNow runs; the WeakHashMap also drops
                    // entries for activities that are garbage collected.
                    sPending.remove(activity);
                    tx.commitNow();
                });

                return fragment;
            }
        }
    }

}
