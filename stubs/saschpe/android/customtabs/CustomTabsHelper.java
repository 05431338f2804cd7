/*
 * Stand-in for saschpe's customtabs helper library (not on Maven Central). It opens a custom tab
 * only where a browser offers the custom tabs service; no browser here does, so the fallback is
 * always taken (the app then logs in through its own WebView).
 */
package saschpe.android.customtabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.List;

public final class CustomTabsHelper {

	private static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

	public interface CustomTabFallback {
		void openUri(Context context, Uri uri);
	}

	private CustomTabsHelper() {
	}

	public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri, CustomTabFallback fallback) {
		List<ResolveInfo> services = activity.getPackageManager()
				.queryIntentServices(new Intent(ACTION_CUSTOM_TABS_CONNECTION), 0);
		if (services == null || services.isEmpty()) {
			if (fallback != null) {
				fallback.openUri(activity, uri);
			}
			return;
		}
		customTabsIntent.intent.setPackage(services.get(0).serviceInfo.packageName);
		customTabsIntent.launchUrl(activity, uri);
	}
}
