/*
 * A vertical block with a fixed-height header over a padded, clickable text link. The header is a
 * background-coloured frame holding one image that the caller sets by resource id. Callers can
 * read the header's pixel height and pad the image inside it, for example to shrink the picture
 * within the fixed box.
 */
package de.brilaro.cewe.applib.core.ui.task.ordersuccess;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

/**
 * Advertises the maker's other apps after an order: a header image with a foreground picture, and a
 * link to the store.
 */
public class ViewOtherAppsAdvertisement extends LinearLayout {

	/**
	 * The header height in dp. It is turned into pixels only through getHeaderViewHeight, so the
	 * layout and callers see the same value.
	 */
	private static final int HEADER_HEIGHT_DP = 200;

	private final FrameLayout mHeader;
	private final ImageView mHeaderForeground;
	private final TextView mLink;

	public ViewOtherAppsAdvertisement(Context context) {
		super(context);
		setOrientation(VERTICAL);
		mHeader = new FrameLayout(context);
		mHeader.setBackgroundColor(context.getResources().getColor(R.color.light_background));
		mHeaderForeground = new ImageView(context);
		// FIT_CENTER scales the image to fit inside the header without cropping and keeps its
		// aspect ratio. Padding set later shrinks the box it fits into.
		mHeaderForeground.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mHeader.addView(mHeaderForeground, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The header is full width, and its height is fixed to getHeaderViewHeight, not wrapped
		// around the image.
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, getHeaderViewHeight()));
		mLink = new TextView(context);
		int pad = UIProperties.dipToPix(16);
		mLink.setPadding(pad, pad, pad, pad);
		addView(mLink);
	}

	public void setLinkText(String text) {
		mLink.setText(text);
	}

	public void setLinkClickListener(OnClickListener listener) {
		mLink.setOnClickListener(listener);
	}

	public void setHeaderImageForeground(int drawableRes) {
		mHeaderForeground.setImageResource(drawableRes);
	}

	/**
	 * Converts the dp constant with UIProperties.dipToPix on each call. Callers can use the result
	 * to work out padding for setHeaderViewImageForegroundPadding.
	 */
	public int getHeaderViewHeight() {
		return UIProperties.dipToPix(HEADER_HEIGHT_DP);
	}

	public void setHeaderViewImageForegroundPadding(int left, int top, int right, int bottom) {
		mHeaderForeground.setPadding(left, top, right, bottom);
	}
}
