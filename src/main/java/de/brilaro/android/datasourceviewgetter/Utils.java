package de.brilaro.android.datasourceviewgetter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTMimeType;

/**
 * Helpers for the images of the data source views.
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * The drawable as a bitmap of its own size, its pixels tinted in the color (the drawable's
	 * alpha kept).
	 */
	public static Bitmap colorBitmap(Context context, int drawableRes, int color) {
		Drawable d = ContextCompat.getDrawable(context, drawableRes).mutate();
		int w = Math.max(1, d.getIntrinsicWidth());
		int h = Math.max(1, d.getIntrinsicHeight());
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		d.setBounds(0, 0, w, h);
		d.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		d.draw(canvas);
		return bmp;
	}

	/**
	 * The kind of view for an entry: LoadingPage for a slot not loaded yet (null), Folder for a
	 * directory, Video for a video file, Image for an image (by its mime type or, without one, its
	 * name), Regular for anything else.
	 */
	public static IDataSourceViewGetter.ViewType getItemViewTypeEnum(DTO dto) {
		if (dto == null) {
			return IDataSourceViewGetter.ViewType.LoadingPage;
		}
		if (dto.get(DTEntryType.class, null) == DTEntryType.EntryType.Directory) {
			return IDataSourceViewGetter.ViewType.Folder;
		}
		String name = dto.get(DTDisplayName.class, null);
		if (name != null && isVideoName(name)) {
			return IDataSourceViewGetter.ViewType.Video;
		}
		DTMimeType.MimeType mimeType = dto.get(DTMimeType.class, DTMimeType.MimeType.guess(name));
		switch (mimeType) {
			case Image:
			case VImage:
			case ImageJpeg:
			case ImagePng:
			case ImageWebp:
				return IDataSourceViewGetter.ViewType.Image;
			default:
				return IDataSourceViewGetter.ViewType.Regular;
		}
	}

	private static boolean isVideoName(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		return n.endsWith(".mp4") || n.endsWith(".m4v") || n.endsWith(".mov") || n.endsWith(".3gp") || n.endsWith(".webm");
	}
}
