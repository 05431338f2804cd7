package de.brilaro.android.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.fragment.ActivityLaunchFailedException;
import de.brilaro.android.core.fragment.ActivityLaunchFragment;

import java.util.UUID;

public class UtilsAndroid
{
	/**
	 * Checks if the device is connected to the Internet via mobile network.
	 *
	 * @param context Device context
	 * @return <true> if device is connected to the Internet via mobile, <false> if not
	 */
	public static boolean isConnectedMobile(Context context)
	{
		// getActiveNetworkInfo() returns null when no network is active.
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();

		return activeNetwork != null &&
				activeNetwork.isConnected() &&
				activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * Tries to retrieve an Activity from a Context.
	 * For some reason a Context could be a ContextWrapper and contain an Activity.
	 *
	 * @param ctx the context to get the activity from
	 * @return Either <code>null</code> or the context as an Activity.
	 */
	public static Activity getActivityContext(Context ctx)
	{
		if (ctx instanceof Activity)
		{
			return (Activity) ctx;
		}
		else if (ctx instanceof ContextWrapper)
		{
			return getActivityContext(((ContextWrapper) ctx).getBaseContext());
		}
		return null;
	}

	public static Activity contextToActivity(Context ctx)
	{
		Activity activity = getActivityContext(ctx);
		if (activity == null)
		{
			// A missing Activity is signalled with ClassCastException instead of null.
			throw new ClassCastException("No Activity!");
		}
		return activity;
	}

	public static boolean closeKeyboard(Context ctx, IBinder windowToken)
	{
		return ((InputMethodManager) (ctx.getSystemService(Context.INPUT_METHOD_SERVICE))).hideSoftInputFromWindow(windowToken, 0);
	}

	/**
	 * Simulates the result of a launched Activity.
	 * A headless Fragment is attached to the Activity of the given context, which launches the Intent
	 * and delivers the result. The calling thread is blocked until the result is available.
	 * The fragment is attached and detached automatically.
	 *
	 * Something like Activity#startActivityForResult
	 *
	 * @param ctx         needed to read the fragment manager
	 * @param intent      the Intent to start
	 * @param requestCode the request code passed
	 * @return the resulting Intent
	 */
	@Deprecated
	public static Intent waitForActivity(Context ctx, Intent intent, int requestCode) throws InterruptedException,
			ActivityLaunchFailedException
	{
		// Throws ClassCastException unless the Activity is an AppCompatActivity.
		AppCompatActivity activity = (AppCompatActivity) contextToActivity(ctx);
		ActivityLaunchFragment ctrl = new ActivityLaunchFragment();
		main.run(() ->
		{
			FragmentTransaction ta = activity.getSupportFragmentManager().beginTransaction();
			// A random tag keeps concurrent calls from colliding on the same fragment.
			ta.add(ctrl, UUID.randomUUID().toString());
			// commitNow attaches the fragment before waitForActivityResult uses it.
			ta.commitNow();

		});
		try
		{
			return ctrl.waitForActivityResult(intent, requestCode);
		} finally
		{
			// Runs on success, failure and interruption, so the fragment is always detached.
			main.run(() ->
			{
				FragmentTransaction ta = activity.getSupportFragmentManager().beginTransaction();
				ta.remove(ctrl);
				ta.commitNow();
			});

		}
	}
}
