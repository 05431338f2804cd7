// Stands in for the Adjust SDK's AdjustEvent (adjust-android, not served here).
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent
{
	private final String mEventToken;
	private final Map<String, String> mCallbackParameters = new LinkedHashMap<>();
	private Double mRevenue;
	private String mCurrency;

	public AdjustEvent(String eventToken)
	{
		mEventToken = eventToken;
	}

	/**
	 * Stores any key and value; the Adjust SDK drops null or empty ones.
	 */
	public void addCallbackParameter(String key, String value)
	{
		mCallbackParameters.put(key, value);
	}

	public void setRevenue(double revenue, String currency)
	{
		mRevenue = revenue;
		mCurrency = currency;
	}

	@Override
	public String toString()
	{
		return mEventToken + (mRevenue != null ? " revenue " + mRevenue + " " + mCurrency : "") + " " + mCallbackParameters;
	}
}
