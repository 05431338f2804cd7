/*
 * Logs every activity lifecycle callback at debug level with the activity class once registered as
 * the Application's activity lifecycle callbacks. Creation and state saving also append the Bundle
 * rendered by UtilBundle.toJSON, so the state an activity restores can be compared with what it
 * saved.
 */
package de.brilaro.cewe.applib.core.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import de.brilaro.android.core.utils.UtilBundle;
import de.brilaro.core.log.Log;

public class LifecycleLogger implements Application.ActivityLifecycleCallbacks
{
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        // savedInstanceState is null on a first start; String.format turns the JSON value into
        // text through its toString.
        Log.d(getClass(), String.format("onActivityCreated: %s%s", activity.getClass(),
                UtilBundle.toJSON(savedInstanceState)));
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        Log.d(getClass(), String.format("onActivityStarted: %s", activity.getClass()));
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        Log.d(getClass(), String.format("onActivityResumed: %s", activity.getClass()));
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        Log.d(getClass(), String.format("onActivityPaused: %s", activity.getClass()));
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        Log.d(getClass(), String.format("onActivityStopped: %s", activity.getClass()));
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outBundle)
    {
        Log.d(getClass(), String.format("onActivitySaveInstanceState: %s%s", activity.getClass(),
                UtilBundle.toJSON(outBundle).toString()));
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        Log.d(getClass(), String.format("onActivityDestroyed: %s", activity.getClass()));
    }
}
