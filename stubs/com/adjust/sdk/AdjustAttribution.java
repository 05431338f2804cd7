// Stands in for the Adjust SDK's AdjustAttribution (adjust-android, not served here).
package com.adjust.sdk;

public class AdjustAttribution
{
	public String trackerName;
}
