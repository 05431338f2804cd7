// Stands in for the Places SDK's AutocompleteSessionToken (places, not served here): ties the
// requests of one search together.
package com.google.android.libraries.places.api.model;

import java.util.UUID;

public final class AutocompleteSessionToken
{
	private final String mId;

	private AutocompleteSessionToken(String id)
	{
		mId = id;
	}

	public static AutocompleteSessionToken newInstance()
	{
		return new AutocompleteSessionToken(UUID.randomUUID().toString());
	}

	@Override
	public String toString()
	{
		return mId;
	}
}
