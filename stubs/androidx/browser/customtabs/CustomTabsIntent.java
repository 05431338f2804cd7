/*
 * Stand-in for androidx.browser's CustomTabsIntent (androidx.browser is served on Google's Maven
 * only). Only the members the app calls: the builder's look settings and launchUrl, which opens the
 * URL with a plain VIEW intent (no custom tab service exists here).
 */
package androidx.browser.customtabs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

public final class CustomTabsIntent {

	public final Intent intent;

	private CustomTabsIntent(Intent intent) {
		this.intent = intent;
	}

	public void launchUrl(Context context, Uri url) {
		intent.setData(url);
		context.startActivity(intent);
	}

	public static final class Builder {
		private final Intent mIntent = new Intent(Intent.ACTION_VIEW);

		public Builder setToolbarColor(int color) {
			mIntent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", color);
			return this;
		}

		public Builder setSecondaryToolbarColor(int color) {
			mIntent.putExtra("android.support.customtabs.extra.SECONDARY_TOOLBAR_COLOR", color);
			return this;
		}

		public Builder setShowTitle(boolean showTitle) {
			mIntent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", showTitle ? 1 : 0);
			return this;
		}

		public Builder setCloseButtonIcon(Bitmap icon) {
			mIntent.putExtra("android.support.customtabs.extra.CLOSE_BUTTON_ICON", icon);
			return this;
		}

		public CustomTabsIntent build() {
			return new CustomTabsIntent(mIntent);
		}
	}
}
