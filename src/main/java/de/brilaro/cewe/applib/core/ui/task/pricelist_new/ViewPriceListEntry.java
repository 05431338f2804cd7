/*
 * A list row that shows a title on the left and, on the right, a price and a tinted arrow. It
 * implements Checkable so a single-choice ListView can mark it. The children are added from right
 * to left: the arrow is pinned to the right edge, the price sits left of the arrow, and the title
 * runs from the left edge up to the price. Each anchor needs its generated id before a later rule
 * can refer to it. The checked flag lives in a field and is copied into the view's selected state.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.datasourceviewgetter.Utils;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.utils.Compat;

public class ViewPriceListEntry extends RelativeLayout implements Checkable {

	private ImageView mArrow;
	private TextView mTitle;
	private TextView mPrice;

	private boolean mChecked = false;

	public ViewPriceListEntry(Context context) {
		super(context);
		setBackgroundColor(Color.WHITE);

		LayoutParams lp = null;

		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mArrow = new ImageView(getContext());
		// The id must be set before the price's LEFT_OF rule below refers to it.
		mArrow.setId(Compat.generateViewId());
		addView(mArrow, lp);
		// The arrow icon is tinted with the very light price-list color and then scaled to a
		// square bitmap before it is shown.
		Bitmap bmp = Utils.colorBitmap(getContext(), R.drawable.uis_start_ico_arrow_more, getContext().getResources().getColor(R.color.text_color_pricelist_very_light));
		mArrow.setImageDrawable(new BitmapDrawable(getContext().getResources(), Bitmap.createScaledBitmap(bmp, UIProperties.dipToPix(30, 20), UIProperties.dipToPix(30, 20), true)));
		mArrow.setContentDescription(getContext().getString(R.string.price_details));

		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_RIGHT);
		lp.addRule(RelativeLayout.LEFT_OF, mArrow.getId());
		mPrice = new TextView(getContext());
		// The title's LEFT_OF rule refers to this id, so it must be set before the title is laid
		// out.
		mPrice.setId(Compat.generateViewId());
		int margin = UIProperties.GetMargin() * 2;
		mPrice.setPadding(margin, 0, margin, 0);
		mPrice.setTextAppearance(getContext(), R.style.TextAppearance_Small);
		mPrice.setTextColor(getContext().getResources().getColor(R.color.text_color_pricelist_very_light));
		addView(mPrice, lp);

		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Ending the title at the price keeps long titles from running underneath the price text.
		lp.addRule(RelativeLayout.LEFT_OF, mPrice.getId());
		mTitle = new TextView(getContext());
		mTitle.setTextAppearance(getContext(), R.style.TextAppearance_Small);
		addView(mTitle, lp);


		// Replaces the white background color set at the start of the constructor.
		setBackgroundResource(R.drawable.maps_location_tile);
	}

	public void setTitle(String text) {
		mTitle.setText(text);
	}

	public void setTitle(int res) {
		mTitle.setText(res);
	}

	public void setPrice(String price) {
		mPrice.setText(price);
	}

	@Override
	public void setChecked(boolean checked) {
		// The flag is kept separately because isChecked reads it rather than the selected state.
		mChecked = checked;
		setSelected(checked);
	}


	@Override
	public boolean isChecked() {
		return mChecked;
	}


	@Override
	public void toggle() {
		// Toggle flips the flag and mirrors it into the selected state.
		setChecked(!mChecked);
	}
}
