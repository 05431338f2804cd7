// Stands in for Play services' Status (play-services-base, not served here): the outcome of a call.
package com.google.android.gms.common.api;

public final class Status
{
	private final int mStatusCode;
	private final String mStatusMessage;

	public Status(int statusCode)
	{
		this(statusCode, null);
	}

	public Status(int statusCode, String statusMessage)
	{
		mStatusCode = statusCode;
		mStatusMessage = statusMessage;
	}

	public int getStatusCode()
	{
		return mStatusCode;
	}

	public String getStatusMessage()
	{
		return mStatusMessage;
	}

	public boolean isSuccess()
	{
		return mStatusCode <= 0;
	}

	@Override
	public String toString()
	{
		return "Status{statusCode=" + mStatusCode + ", message=" + mStatusMessage + "}";
	}
}
