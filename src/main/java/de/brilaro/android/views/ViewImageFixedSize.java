package de.brilaro.android.views;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brilaro.wdg.IBitmap;

import de.brilaro.wdg.android.AndroidBitmap;

/**
 * An image view of a fixed size: it shows the loading bitmap until a bitmap is set, and the error
 * bitmap when null is set.
 */
public class ViewImageFixedSize extends FrameLayout {
	private final int mWidth;
	private final int mHeight;
	private final IBitmap mBitmapError;
	private final ImageView mImage;

	public ViewImageFixedSize(Context context, int width, int height, IBitmap bitmapLoading, IBitmap bitmapError) {
		super(context);
		mWidth = width;
		mHeight = height;
		mBitmapError = bitmapError;
		mImage = new ImageView(context);
		mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(mImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		show(bitmapLoading);
	}

	/**
	 * Shows the bitmap; null shows the error bitmap.
	 */
	public void setBitmap(IBitmap bitmap) {
		show(bitmap != null ? bitmap : mBitmapError);
	}

	private void show(IBitmap bitmap) {
		mImage.setImageBitmap(bitmap != null ? AndroidBitmap.createAndroidBitmap(bitmap).unwrap() : null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY));
	}
}
