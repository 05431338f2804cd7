package de.brilaro.android.views;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that shows a drawable or bitmap fitted into its bounds, at most as large as the
 * maximum size set.
 */
public class ViewImage extends AppCompatImageView {

	public ViewImage(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
	}

	/**
	 * Shows the drawable resource.
	 */
	public void setBitmap(int drawableRes) {
		setImageResource(drawableRes);
	}

	public void setBitmap(Bitmap bitmap) {
		setImageBitmap(bitmap);
	}

	/**
	 * The view grows to the image's aspect ratio, but not beyond this size (pixels).
	 */
	public void setMaxSize(int maxWidth, int maxHeight) {
		setAdjustViewBounds(true);
		setMaxWidth(maxWidth);
		setMaxHeight(maxHeight);
	}
}
