// Stands in for Firebase Remote Config (com.google.firebase:firebase-config, not served here):
// no backend, so a fetch activates nothing and the values are the defaults set by the app.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig
{
	private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

	private final Map<String, String> mDefaults = new HashMap<>();
	private final Map<String, String> mActivated = new HashMap<>();

	private FirebaseRemoteConfig()
	{
	}

	public static FirebaseRemoteConfig getInstance()
	{
		return INSTANCE;
	}

	public synchronized Task<Void> reset()
	{
		mDefaults.clear();
		mActivated.clear();
		return Tasks.forResult(null);
	}

	public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaults)
	{
		mDefaults.clear();
		for (Map.Entry<String, Object> e : defaults.entrySet())
		{
			mDefaults.put(e.getKey(), String.valueOf(e.getValue()));
		}
		return Tasks.forResult(null);
	}

	/** Completes at once; true when fetched values were activated, which never happens without a backend. */
	public synchronized Task<Boolean> fetchAndActivate()
	{
		return Tasks.forResult(false);
	}

	public synchronized String getString(String key)
	{
		String value = mActivated.get(key);
		if (value == null)
		{
			value = mDefaults.get(key);
		}
		return value != null ? value : "";
	}
}
