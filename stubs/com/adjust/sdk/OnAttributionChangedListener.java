// Stands in for the Adjust SDK's attribution callback (adjust-android, not served here).
package com.adjust.sdk;

public interface OnAttributionChangedListener
{
	void onAttributionChanged(AdjustAttribution attribution);
}
