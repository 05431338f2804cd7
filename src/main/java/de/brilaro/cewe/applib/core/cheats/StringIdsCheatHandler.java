/*
 * Lets a user switch on and off a display mode in which activities use resources, theme and layout
 * inflater wrappers from UtilShowIds. The single instance registers itself for activity lifecycle
 * callbacks on first use. While the mode is on, onActivityPreCreated swaps the wrappers into each
 * new activity. toggle flips the mode and applies it to the current activity at once, or recreates
 * that activity to drop the wrappers.
 */
package de.brilaro.cewe.applib.core.cheats;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import androidx.appcompat.app.AppCompatActivity;

import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.utils.UtilShowIds;

import java.lang.reflect.Field;

/**
 * Ersetzt, solange aktiviert, Ressourcen, Theme und LayoutInflater jeder Activity durch Varianten,
 * die die Ressourcen-IDs anzeigen.
 */
public class StringIdsCheatHandler implements Application.ActivityLifecycleCallbacks {
    /**
     * Mode flag read by onActivityPreCreated; it starts off.
     */
    private boolean mIsWrapResources;

    private static StringIdsCheatHandler instance;

    private StringIdsCheatHandler() {
        mIsWrapResources = false;
    }

    public static StringIdsCheatHandler getRegisteredInstance(Context ctx) {
        // Registration happens only when the static instance is first created, so the callbacks
        // are registered once per process.
        if (instance == null) {
            instance = new StringIdsCheatHandler();
            AbsApplicationCewe.getInstance(ctx).registerActivityLifecycleCallbacks(instance);
        }

        return instance;
    }

    /**
     * Returns the new state; the context must resolve to an activity, since both branches use it.
     */
    public boolean toggle(Context ctx) {
        mIsWrapResources = !mIsWrapResources;

        Activity activity = UtilsAndroid.contextToActivity(ctx);
        if (!mIsWrapResources) {
            // Recreating the activity gives it unwrapped resources, theme and inflater again.
            activity.recreate();
            return mIsWrapResources;
        }
        // Turning the mode on applies the wrapping to the already created activity by hand, then
        // dispatches the current configuration to the decor view so its views receive it.
        onActivityPreCreated(activity, null);
        activity.getWindow().getDecorView().dispatchConfigurationChanged(ctx.getResources().getConfiguration());
        return mIsWrapResources;
    }

    /**
     * The remaining lifecycle callbacks are required by the interface and do nothing here.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
        // With the mode off, activities keep their normal resources, theme and inflater.
        if (!mIsWrapResources){
            return;
        }
        UtilShowIds.ResourcesWrapperShowIds wrappedResources = new UtilShowIds.ResourcesWrapperShowIds(activity, activity.getResources());
        // Only an AppCompatActivity gets its private mResources field replaced; other activities
        // keep unwrapped resources, while their theme and inflater are still replaced.
        if (activity instanceof AppCompatActivity) {
            try {
                Field mResourcesField = AppCompatActivity.class.getDeclaredField("mResources");
                mResourcesField.setAccessible(true);
                mResourcesField.set(activity, wrappedResources);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                throw new RuntimeException("Could not create wrapped resources instance.", e);
            }
        }

        // The new theme is created from the activity's resources and copies the attributes of the
        // current theme.
        Resources.Theme wrappedTheme = activity.getResources().newTheme();
        wrappedTheme.setTo(activity.getTheme());
        // From Android Q on, the theme object can be passed to setTheme directly; earlier versions
        // get it written into ContextThemeWrapper's private mTheme field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.setTheme(wrappedTheme);
        } else {
            try {
                Field mThemeField = ContextThemeWrapper.class.getDeclaredField("mTheme");
                mThemeField.setAccessible(true);
                mThemeField.set(activity, wrappedTheme);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                throw new RuntimeException("Could not create wrapped theme instance.", e);
            }
        }

        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LayoutInflater wrappedInflater = UtilShowIds.wrapLayoutInflaterShowIds(activity, inflater);
                // If wrapping gives null, the activity keeps its own inflater.
                if (wrappedInflater != null) {
                    try {
                        // ContextThemeWrapper keeps its layout inflater in mInflater, so replacing
                        // it makes later inflater lookups on this activity return the wrapped one.
                        Field mInflater = ContextThemeWrapper.class.getDeclaredField("mInflater");
                        mInflater.setAccessible(true);
                        mInflater.set(activity, wrappedInflater);
                    } catch (NoSuchFieldException | IllegalAccessException e) {
                        throw new RuntimeException("Could not create wrapped inflater.", e);
                    }
                }

    }
}
