// Stands in for Firebase Instance ID's result (firebase-iid, not served here).
package com.google.firebase.iid;

public interface InstanceIdResult
{
	String getToken();
}
