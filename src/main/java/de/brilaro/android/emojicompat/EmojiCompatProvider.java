package de.brilaro.android.emojicompat;

import android.content.Context;

import androidx.core.provider.FontRequest;
import androidx.emoji.text.FontRequestEmojiCompatConfig;

/**
 * Builds the emoji font configuration of the app: the font comes from the font provider the
 * request names, through the provider helper set (the app's, e.g. with a download fallback).
 */
public final class EmojiCompatProvider {

	private static volatile FontRequestEmojiCompatConfig.FontProviderHelper sHelper;

	private EmojiCompatProvider() {
	}

	public static void setFontProviderHelper(FontRequestEmojiCompatConfig.FontProviderHelper helper) {
		sHelper = helper;
	}

	/**
	 * The configuration for the request, using the helper set (androidx's default without one).
	 */
	public static FontRequestEmojiCompatConfig createConfig(Context context, FontRequest request) {
		FontRequestEmojiCompatConfig config = new FontRequestEmojiCompatConfig(context, request);
		FontRequestEmojiCompatConfig.FontProviderHelper helper = sHelper;
		if (helper != null) {
			config.setFontProviderHelper(helper);
		}
		return config;
	}
}
