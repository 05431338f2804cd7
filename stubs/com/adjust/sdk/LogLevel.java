// Stands in for the Adjust SDK's LogLevel (adjust-android, not served here).
package com.adjust.sdk;

public enum LogLevel
{
	VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT, SUPPRESS
}
