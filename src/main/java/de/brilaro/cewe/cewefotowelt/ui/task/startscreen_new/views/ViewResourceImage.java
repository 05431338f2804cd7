package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.core.concurrent.Forked;

/**
 * Frame showing a drawable resource as its first child. The image is rendered off the main thread,
 * first at a quarter of its size for a quick preview, then at full size; OnImageLoaded hears of
 * both. Further children (decorations like a partner logo) lie on top of the image.
 */
public class ViewResourceImage extends FrameLayout {

	public enum ScaleType {
		CENTER_CROP(ImageView.ScaleType.CENTER_CROP),
		CENTER_INSIDE(ImageView.ScaleType.CENTER_INSIDE),
		FIT_CENTER(ImageView.ScaleType.FIT_CENTER),
		FIT_XY(ImageView.ScaleType.FIT_XY);

		final ImageView.ScaleType mImageViewScaleType;

		ScaleType(ImageView.ScaleType imageViewScaleType) {
			mImageViewScaleType = imageViewScaleType;
		}
	}

	public interface OnImageLoaded {
		void onSmallImageLoaded(ViewResourceImage viewResourceImage, Bitmap bmp);

		void onFullImageLoaded(ViewResourceImage viewResourceImage, Bitmap bmp);
	}

	private static final int SMALL_IMAGE_DIVISOR = 4;

	private final ImageView mImage;
	private OnImageLoaded mOnImageLoaded;
	// Counts the requests, so a slow load of an older resource does not replace a newer one.
	private volatile int mRequest;

	public ViewResourceImage(Context context) {
		this(context, null);
	}

	public ViewResourceImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ViewResourceImage(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mImage = new ImageView(context);
		mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(mImage, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setOnImageLoaded(OnImageLoaded onImageLoaded) {
		mOnImageLoaded = onImageLoaded;
	}

	public void setImageScaleType(ScaleType scaleType) {
		main.run(() -> mImage.setScaleType(scaleType.mImageViewScaleType));
	}

	public void setImageResource(int resId) {
		final int request = ++mRequest;
		Forked.fork(() -> {
			Drawable drawable = ContextCompat.getDrawable(getContext(), resId);
			if (drawable == null) {
				return;
			}
			Bitmap small = render(drawable, SMALL_IMAGE_DIVISOR);
			show(request, small, false);
			show(request, render(drawable, 1), true);
		});
	}

	private void show(int request, Bitmap bmp, boolean full) {
		main.run(() -> {
			if (request != mRequest) {
				return;
			}
			mImage.setImageBitmap(bmp);
			OnImageLoaded l = mOnImageLoaded;
			if (l != null) {
				if (full) {
					l.onFullImageLoaded(this, bmp);
				} else {
					l.onSmallImageLoaded(this, bmp);
				}
			}
		});
	}

	// Drawables without an intrinsic size (plain colours) are drawn at the view's size, or 1 pixel.
	private Bitmap render(Drawable drawable, int divisor) {
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.max(1, getWidth());
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.max(1, getHeight());
		w = Math.max(1, w / divisor);
		h = Math.max(1, h / divisor);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Drawable d = drawable.getConstantState() != null ? drawable.getConstantState().newDrawable().mutate() : drawable;
		d.setBounds(0, 0, w, h);
		d.draw(new Canvas(bmp));
		return bmp;
	}
}
