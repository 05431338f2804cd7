package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

/**
 * A tool icon of the editor in its normal and its active (pressed) look, as bitmaps at the given
 * display density.
 */
public class BmpIcon
{
	private final Bitmap mBmp;
	private final Bitmap mBmpActive;

	public BmpIcon(Context context, float density, int resId, int resIdActive)
	{
		mBmp = load(context, density, resId);
		mBmpActive = load(context, density, resIdActive);
	}

	private static Bitmap load(Context context, float density, int resId)
	{
		Drawable d = ResourcesCompat.getDrawable(context.getResources(), resId, context.getTheme());
		// drawables come at the density of the display; scaled to the density asked for
		float scale = density / context.getResources().getDisplayMetrics().density;
		int w = Math.max(1, Math.round(d.getIntrinsicWidth() * scale));
		int h = Math.max(1, Math.round(d.getIntrinsicHeight() * scale));
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		d.setBounds(0, 0, w, h);
		d.draw(new Canvas(bmp));
		return bmp;
	}

	public Bitmap get()
	{
		return mBmp;
	}

	public Bitmap getActive()
	{
		return mBmpActive;
	}
}
