// Stands in for Firebase Instance ID (com.google.firebase:firebase-iid, not served here): the
// push token is a random id made on first request and dropped by deleteInstanceId.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

public final class FirebaseInstanceId
{
	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

	private String mToken;

	private FirebaseInstanceId()
	{
	}

	public static FirebaseInstanceId getInstance()
	{
		return INSTANCE;
	}

	public synchronized Task<InstanceIdResult> getInstanceId()
	{
		if (mToken == null)
		{
			mToken = UUID.randomUUID().toString();
		}
		String token = mToken;
		return Tasks.forResult(() -> token);
	}

	public synchronized void deleteInstanceId() throws IOException
	{
		mToken = null;
	}
}
