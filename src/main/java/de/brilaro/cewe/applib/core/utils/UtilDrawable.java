/*
 * Static helpers for Android drawables and canvas drawing: they convert drawables to bitmaps, load
 * resources as tinted, square-scaled or inset drawables, and build themed progress spinners and
 * cross-fade transitions. The mask-drawing methods chain from the short overloads, through the
 * PorterDuff.Mode overload that picks a Paint, to the Paint overload that stacks two canvas
 * layers. Three static Paint objects are created lazily under the class lock and shared by every
 * caller. Each scoped drawing helper runs a caller Runnable between a save and a restore, so the
 * canvas state is balanced even when the Runnable throws.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.drawables.FixedCircularProgressDrawable;

public class UtilDrawable {

	/**
	 * Default Paint used for the outer layer in the masked drawing path, created on first masked
	 * draw.
	 */
	private static Paint mBlitPaint;
	/**
	 * Shared SRC_ATOP and MULTIPLY compositing paints; each is built once and then reused by every
	 * later call with that mode.
	 */
	private static Paint mComposePaintSrcAtop;
	private static Paint mComposePaintMult;

	public static Bitmap drawableToBitmap(Drawable drawable) {
		// A BitmapDrawable yields its own bitmap rather than a copy, so recycling the result also
		// breaks that drawable.
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}

		// Other drawables are rendered at their intrinsic size; the drawable must report a
		// positive width and height for createBitmap to succeed.
		int width = drawable.getIntrinsicWidth();

		int height = drawable.getIntrinsicHeight();

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Bounds are set to the full bitmap so the drawable fills it; this overwrites any bounds
		// the caller had set on the drawable.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}

	private static Drawable getWrappedDrawable(Context context, int drawableId) {
		// Wrapping lets the DrawableCompat tint calls below apply on every API level.
		return DrawableCompat.wrap(context.getResources().getDrawable(drawableId));
	}

	@NonNull
	public static Drawable getTintedDrawable(Context context, int drawableId, int tintId) {
		Drawable icon = getWrappedDrawable(context, drawableId);
		DrawableCompat.setTintList(icon, AppCompatResources.getColorStateList(context, tintId));
		return icon;
	}

	@NonNull
	public static Drawable getTintedDrawableWithColor(Context context, int drawableId, int color) {
		Drawable icon = getWrappedDrawable(context, drawableId);
		DrawableCompat.setTint(icon, color);
		return icon;
	}

	public static Drawable getSizedDrawable(Context context, int resId, int size) {
		Bitmap ogImage = BitmapFactory.decodeResource(context.getResources(), resId);
		// Both sides are scaled to size, so a non-square resource is stretched; filtering smooths
		// the result.
		Bitmap result = Bitmap.createScaledBitmap(ogImage, size, size, true);
		Drawable bm = new BitmapDrawable(context.getResources(), result);
		bm.setBounds(0, 0, size, size);
		return bm;
	}

	public static Drawable getPaddedDrawable(Context context, int resId, int size, int padding) {
		Drawable size_drawable = getSizedDrawable(context, resId, size);
		// The same padding is applied on all four sides, so the drawable's outer extent becomes
		// size plus twice the padding.
		return new InsetDrawable(size_drawable, padding);
	}


	public static void drawClippedToMask(int w, int h, Drawable mask, Canvas canvas, Runnable inner) {
		drawClippedToMask(w, h, mask, canvas, PorterDuff.Mode.SRC_ATOP, inner);
	}

	public static void drawMultWithMask(int w, int h, Drawable mask, Canvas canvas, Runnable inner) {
		drawClippedToMask(w, h, mask, canvas, PorterDuff.Mode.MULTIPLY, inner);
	}

	public static void drawClippedToMask(int w, int h, Drawable mask, Canvas canvas, PorterDuff.Mode mode, Runnable inner) {
		Paint paint = null;
		// The two common modes reuse cached paints; any other mode gets a fresh Paint on every
		// call.
		if (mode == PorterDuff.Mode.SRC_ATOP) {
			synchronized (UtilDrawable.class) {
				if (mComposePaintSrcAtop == null) {
					mComposePaintSrcAtop = new Paint();
					mComposePaintSrcAtop.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
				}
				paint = mComposePaintSrcAtop;
			}
		} else if (mode == PorterDuff.Mode.MULTIPLY) {
			synchronized (UtilDrawable.class) {
				if (mComposePaintMult == null) {
					mComposePaintMult = new Paint();
					mComposePaintMult.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
				}
				paint = mComposePaintMult;
			}
		} else {
			paint = new Paint();
			paint.setXfermode(new PorterDuffXfermode(mode));
		}

		drawClippedToMask(w, h, mask, canvas, paint, inner);
	}

	public static void drawClippedToMask(int w, int h, Drawable mask, Canvas canvas, Paint paint, Runnable inner) {

		// With no mask the content is drawn straight onto the canvas without any clipping or
		// blending.
		if (mask == null) {
			inner.run();
		} else {
			synchronized (UtilDrawable.class) {
				if (mBlitPaint == null) {
					mBlitPaint = new Paint();
				}
			}

			// The outer layer isolates the mask and content from what is already on the canvas.
			// The mask is drawn with whatever bounds it already has, so the caller must set them.
			// The inner layer is then composited onto the mask with the given paint when it is
			// restored. With SRC_ATOP, content survives only where the mask has alpha; with
			// MULTIPLY, it is multiplied with the mask. Restoring in nested finally blocks keeps
			// the save count balanced even if drawing throws.
			canvas.saveLayer(new RectF(0, 0, w, h), mBlitPaint);
			try {
				mask.draw(canvas);
				canvas.saveLayer(new RectF(0, 0, w, h), paint);
				try {
					inner.run();
				} finally {
					canvas.restore();
				}
			} finally {
				canvas.restore();
			}
		}
	}

	public static CircularProgressDrawable createCircularProgress(Context context, @ColorInt int color) {
		CircularProgressDrawable drawable = new FixedCircularProgressDrawable(context);
		drawable.setColorSchemeColors(color);
		return drawable;
	}

	/**
	 * The same as {@link #createCircularProgress(Context, int)}, but picks the theme's color accent attribute
	 */
	public static CircularProgressDrawable createThemedCircularProgress(Context context) {
		// Reads a single theme attribute; opaque black is the fallback when the theme does not
		// define it.
		TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.colorControlActivated});
		try {
			return createCircularProgress(context, a.getColor(0, 0xFF000000));
		} finally {
			a.recycle();
		}
	}

	/**
	 * Depending on the concrete drawable type, this recycles all contained bitmaps. Afterwards the drawable is not
	 * useable anymore
	 */
	public static void deepRecycleBitmaps(Drawable drawable) {
		// Only BitmapDrawable and LayerDrawable, including subclasses such as TransitionDrawable,
		// are handled. LayerDrawable children are recursed into, and any other drawable type is
		// left untouched.
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bmd = (BitmapDrawable) drawable;
			bmd.getBitmap().recycle();
		} else if (drawable instanceof LayerDrawable) {
			LayerDrawable ld = (LayerDrawable) drawable;
			for (int i = 0; i < ld.getNumberOfLayers(); i++) {
				deepRecycleBitmaps(ld.getDrawable(i));
			}
		}
	}

	/**
	 * The first layer of {@link LayerDrawable} will be replaced by the given drawable
	 *
	 * @param layerDrawable the root drawable to update with the first layer
	 * @param drawable      the new drawable for the first layer
	 * @param free          if true, the current drawable is deeply recycled
	 */
	public static void updateWrappedDrawable(LayerDrawable layerDrawable, Drawable drawable, boolean free) {
		// The old first layer is fetched before it is replaced so it can still be recycled
		// afterwards. The replacement is keyed by layer 0's id, so that id must identify the first
		// layer.
		int id = layerDrawable.getId(0);
		Drawable oldDrawable = layerDrawable.getDrawable(0);
		layerDrawable.setDrawableByLayerId(id, drawable);

		if (free) {
			deepRecycleBitmaps(oldDrawable);
		}
		drawable.invalidateSelf();
	}

	public static TransitionDrawable createTransitionDrawable(Drawable drawableFrom, Drawable drawableTo, int durationMillis) {
		TransitionDrawable td = new TransitionDrawable(new Drawable[]{drawableFrom, drawableTo});
		// Cross-fading fades the first drawable out while the second fades in. The transition
		// starts immediately, before the caller attaches the drawable.
		td.setCrossFadeEnabled(true);
		td.startTransition(durationMillis);
		return td;
	}

	public static void drawInMatrix(Canvas canvas, Matrix matrix, Runnable inner) {
		canvas.save();
		// The matrix is concatenated with the current transform rather than replacing it, so
		// nested calls compose.
		canvas.concat(matrix);
		try {
			inner.run();
		} finally {
			canvas.restore();
		}
	}
	public static void drawInClipRect(Canvas canvas, RectF rect, Runnable inner) {
		canvas.save();
		// The clip intersects any existing clip and is dropped again by the restore.
		canvas.clipRect(rect);
		try {
			inner.run();
		} finally {
			canvas.restore();
		}
	}
}
