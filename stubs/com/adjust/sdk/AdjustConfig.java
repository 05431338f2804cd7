// Stands in for the Adjust SDK's AdjustConfig (adjust-android, not served here).
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig
{
	private final Context mContext;
	private final String mAppToken;
	private final String mEnvironment;
	private LogLevel mLogLevel = LogLevel.INFO;
	private boolean mSendInBackground;
	private OnAttributionChangedListener mAttributionListener;
	private long[] mAppSecret;

	public AdjustConfig(Context context, String appToken, String environment)
	{
		mContext = context;
		mAppToken = appToken;
		mEnvironment = environment;
	}

	public void setLogLevel(LogLevel logLevel)
	{
		mLogLevel = logLevel;
	}

	public void setSendInBackground(boolean sendInBackground)
	{
		mSendInBackground = sendInBackground;
	}

	/**
	 * The listener is only stored and never called here, unlike the Adjust SDK, which calls it
	 * when attribution changes.
	 */
	public void setOnAttributionChangedListener(OnAttributionChangedListener listener)
	{
		mAttributionListener = listener;
	}

	public void setAppSecret(long secretId, long info1, long info2, long info3, long info4)
	{
		mAppSecret = new long[] { secretId, info1, info2, info3, info4 };
	}

	boolean isSendInBackground()
	{
		return mSendInBackground;
	}

	String getEnvironment()
	{
		return mEnvironment;
	}
}
