// Stands in for the OAuth2 sign-in page of the online photo sources (the provider's web login in a
// dialog that waits for the redirect back to the app). Sign-in services can't be had here: the
// stand-in answers that the sign-in is not available, so the source stays signed out.
package de.brilaro.android.sourcemanager;

import android.content.Context;

import java.net.URL;

import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Task;

public class DialogWebRedirection {

	/**
	 * Would show startUrl and complete with the URL the provider redirects to once it begins with
	 * redirectUrl; here it completes at once with a failure.
	 */
	public static Task<URL> show(Context context, URL startUrl, String redirectUrl, boolean cancelable) {
		return Task.create(Result.<URL, AsyncErr>err(new AsyncErr(AsyncErr.AsyncErrType.Failed,
				new IllegalStateException("sign-in at " + startUrl.getHost() + " is not available"))));
	}
}
