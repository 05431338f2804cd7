/*
 * Stacks image, title, price and feature text vertically, with the image taking the height the
 * texts leave. The feature line depends on the multicolor flag and on the provider given at
 * construction, and updateFeatures recomputes it whenever the flag changes. The image and price
 * setters can fade their view in.
 */
package de.brilaro.cewe.applib.core.ui.task.assistent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.ds.onlineassets.FeaturesOnlineAssets;

/**
 * A small option tile of the assistant: image, title, price and, from the provider, the
 * descriptions of the item's features.
 */
public class AS_ViewTileSmallWithFeatureDescriptions extends LinearLayout {
	/**
	 * Duration of the fade-in, in milliseconds.
	 */
	private static final long FADE_IN_MS = 200;

	private final IFeatureDescriptionProvider mFeatureDescriptionProvider;
	private final ImageView mImage;
	private final TextView mTitle;
	private final TextView mPrice;
	private final TextView mFeatures;
	private boolean mMulticolor;

	public AS_ViewTileSmallWithFeatureDescriptions(Context context, IFeatureDescriptionProvider provider) {
		super(context);
		mFeatureDescriptionProvider = provider;
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		int pad = UIProperties.GetPadding();
		setPadding(pad, pad, pad, pad);

		mImage = new ImageView(context);
		mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mImage.setAdjustViewBounds(true);
		// Height 0 with weight 1 lets the image fill whatever the three text lines leave.
		addView(mImage, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		mTitle = new TextView(context);
		mTitle.setGravity(Gravity.CENTER);
		addView(mTitle);
		mPrice = new TextView(context);
		mPrice.setGravity(Gravity.CENTER);
		addView(mPrice);
		mFeatures = new TextView(context);
		mFeatures.setGravity(Gravity.CENTER);
		addView(mFeatures);
		updateFeatures();
	}

	public void setMulticolor(boolean multicolor) {
		mMulticolor = multicolor;
		updateFeatures();
	}

	private void updateFeatures() {
		// There is text only with the flag set and a provider given. A null description hides the
		// line, so a new tile, whose flag starts false, shows none.
		String text = mMulticolor && mFeatureDescriptionProvider != null
				? mFeatureDescriptionProvider.getFeatureDescription(FeaturesOnlineAssets.MULTICOLOR)
				: null;
		mFeatures.setText(text);
		mFeatures.setVisibility(text == null ? GONE : VISIBLE);
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	/**
	 * The tile's current image as a bitmap, null while it shows none.
	 */
	public Bitmap getBitmapImage() {
		Drawable d = mImage.getDrawable();
		// Only a BitmapDrawable yields a bitmap; any other drawable gives null as well.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	public void setImage(Bitmap bitmap, boolean animate) {
		mImage.setImageBitmap(bitmap);
		fadeIn(mImage, animate);
	}

	public void setImage(Drawable drawable, boolean animate) {
		mImage.setImageDrawable(drawable);
		fadeIn(mImage, animate);
	}

	public void setImagePadding(int left, int top, int right, int bottom) {
		mImage.setPadding(left, top, right, bottom);
	}

	/**
	 * Shows the formatted price; null hides it.
	 */
	public void setPrice(String price, boolean animate) {
		mPrice.setText(price);
		mPrice.setVisibility(price == null ? GONE : VISIBLE);
		// A hidden price is never animated.
		fadeIn(mPrice, animate && price != null);
	}

	public void setSingleLine(boolean singleLine) {
		mTitle.setSingleLine(singleLine);
		mPrice.setSingleLine(singleLine);
	}

	private static void fadeIn(View view, boolean animate) {
		if (animate) {
			view.setAlpha(0f);
			view.animate().alpha(1f).setDuration(FADE_IN_MS).start();
		} else {
			// Without animation a running fade is cancelled first, so it cannot leave the view
			// half transparent afterwards.
			view.animate().cancel();
			view.setAlpha(1f);
		}
	}
}
