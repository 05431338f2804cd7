// Stands in for androidx.emoji's FontRequestEmojiCompatConfig (androidx.emoji:emoji, not served
// here): the emoji font comes from a font provider; FontProviderHelper hands on to androidx.core's
// FontsContractCompat and the content resolver.
package androidx.emoji.text;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.net.Uri;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

public class FontRequestEmojiCompatConfig
{
	private final Context mContext;
	private final FontRequest mRequest;
	private FontProviderHelper mHelper = new FontProviderHelper();

	public FontRequestEmojiCompatConfig(Context context, FontRequest request)
	{
		mContext = context.getApplicationContext();
		mRequest = request;
	}

	public FontRequestEmojiCompatConfig setFontProviderHelper(FontProviderHelper helper)
	{
		mHelper = helper;
		return this;
	}

	public FontProviderHelper getFontProviderHelper()
	{
		return mHelper;
	}

	public FontRequest getFontRequest()
	{
		return mRequest;
	}

	public Context getContext()
	{
		return mContext;
	}

	/**
	 * Fetches and builds the font; overridden to change where the font comes from.
	 */
	public static class FontProviderHelper
	{
		public FontsContractCompat.FontFamilyResult fetchFonts(Context context, FontRequest request) throws PackageManager.NameNotFoundException
		{
			return FontsContractCompat.fetchFonts(context, null, request);
		}

		public Typeface buildTypeface(Context context, FontsContractCompat.FontInfo font) throws PackageManager.NameNotFoundException
		{
			return FontsContractCompat.buildTypeface(context, null, new FontsContractCompat.FontInfo[]{font});
		}

		public void registerObserver(Context context, Uri uri, ContentObserver observer)
		{
			context.getContentResolver().registerContentObserver(uri, false, observer);
		}

		public void unregisterObserver(Context context, ContentObserver observer)
		{
			context.getContentResolver().unregisterContentObserver(observer);
		}
	}
}
