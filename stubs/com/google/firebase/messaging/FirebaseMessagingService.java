// Stands in for Firebase Cloud Messaging's service (firebase-messaging, not served here): the
// callbacks the app's service overrides; nothing delivers messages here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service
{
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
	}

	public void onNewToken(String token)
	{
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
