/*
 * Builds one entry of a checkout overview as a vertical content column with a coloured type label,
 * an optional title and an optional sub text, plus an optional edit icon and word at the top
 * right. The title stands alone or sits beside an icon. The column keeps the type label at index 0
 * and the title at index 1, with the sub text appended after them. createTitle and setTitle insert
 * at 1 and createSubText appends, which keeps that order. setTypeMargin runs after each change, so
 * the type label has a bottom gap only when a visible view follows it.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

public class ViewEntry extends RelativeLayout {

	protected View mType;
	protected ViewGroup mContent;

	private TextView mTitle, mSubText;

	/**
	 * Passes false for dimming and for the edit icon, and null for the title icon.
	 */
	public ViewEntry(Context context, boolean enabled, int iconRes, String type, String title, String text) {
		this(context, enabled, iconRes, type, title, text, false, false);
	}

	public ViewEntry(Context context, boolean enabled, int iconRes, String typeStr, String titleStr, String textStr,
			boolean textStrDimmed, boolean showEditIcon) {
		this(context, enabled, iconRes, typeStr, titleStr, textStr, textStrDimmed, showEditIcon, null);
	}

	public ViewEntry(Context context, boolean enabled, int iconRes, String type, String title, String text,
			boolean textDimmed, boolean showEditIcon, Integer titleIcon) {
		super(context);

		setBackgroundColor(context.getResources().getColor(R.color.light_background));

		int padding = UIProperties.GetMargin();
		// Vertical padding is one margin; horizontal padding is one margin on phones and two on
		// tablets.
		int margin = UIProperties.IsScreenTablet() ? UIProperties.GetMargin() * 2 : UIProperties.GetMargin();
		setPadding(margin, padding, margin, padding);

		if (showEditIcon) {
			ImageView imageView = new ImageView(context);
			// The fixed id lets the edit word below be placed LEFT_OF the icon.
			imageView.setId(24125);
			int mSize = UIProperties.dipToPix(24);
			imageView.setMaxHeight(mSize);
			imageView.setMaxWidth(mSize);
			imageView.setAlpha(0.45f);
			imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ico_common_edit));
			imageView.setContentDescription(context.getString(R.string.checkout_edit));
			imageView.setAdjustViewBounds(true);

			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(ALIGN_PARENT_RIGHT);
			lp.addRule(ALIGN_PARENT_TOP);
			addView(imageView, lp);
			// the icon's word beside it
			TextView word = new TextView(context);
			word.setText(R.string.checkout_edit);
			word.setTextColor(getContext().getResources().getColor(R.color.href));
			LayoutParams wordParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			wordParams.addRule(LEFT_OF, imageView.getId());
			wordParams.addRule(ALIGN_PARENT_TOP);
			wordParams.rightMargin = UIProperties.GetPadding();
			addView(word, wordParams);
		}

		// A full-width vertical column, aligned left, that holds the type label, title and sub
		// text.
		mContent = new LinearLayout(getContext());
		((LinearLayout) mContent).setOrientation(LinearLayout.VERTICAL);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_LEFT);
		addView(mContent, lp);

		TextView tv = new TextView(getContext());
		mType = tv;
		tv.setText(type);
		tv.setTextColor(getContext().getResources().getColor(R.color.href));

		LayoutParams typeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		typeParams.bottomMargin = UIProperties.GetMargin();
		// The type label is child 0; titles are inserted at index 1 so they stay directly under
		// it.
		mContent.addView(tv, typeParams);

		if (title != null) {
			if (titleIcon != null) {
				// With a title icon, the title is built without being added to the column. It goes
				// into a horizontal row after a square icon of minimum click size, and the row
				// takes index 1.
				TextView title1 = createTitle(title, false);
				AppCompatImageView imageView = new AppCompatImageView(context);
				imageView.setImageResource(titleIcon);
				LinearLayout r = new LinearLayout(context);
				r.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
						context.getResources().getDimensionPixelSize(R.dimen.minClickSize),
						context.getResources().getDimensionPixelSize(R.dimen.minClickSize));
				iconParams.gravity = Gravity.CENTER_VERTICAL;
				iconParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.largePadding);

				r.addView(imageView, iconParams);

				LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				titleParams.gravity = Gravity.CENTER_VERTICAL;
				r.addView(title1, titleParams);

				LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				rowParams.bottomMargin = UIProperties.GetMargin();
				mContent.addView(r, 1, rowParams);

			} else {
				createTitle(title, true);
			}
		}

		if (text != null) {
			// The sub text view is created only for non-null text, so none exists when text is
			// null.
			mSubText = createSubText(text, textDimmed);
		}
		// Runs again after mSubText is assigned, because the call inside createSubText still sees
		// the field's earlier value.
		setTypeMargin();
	}

	/**
	 * The bottom gap is 0 only when the title and sub text are both absent or GONE; otherwise it
	 * is one margin. For example, a GONE title with a visible sub text still gives one margin.
	 */
	protected void setTypeMargin() {
		ViewGroup.MarginLayoutParams typeParams = (ViewGroup.MarginLayoutParams) mType.getLayoutParams();
		if (mTitle == null || mTitle.getVisibility() == GONE) {
			if (mSubText == null || mSubText.getVisibility() == GONE) {
				typeParams.bottomMargin = 0;
			} else {
				typeParams.bottomMargin = UIProperties.GetMargin();
			}
		} else {
			typeParams.bottomMargin = UIProperties.GetMargin();
		}

		mType.setLayoutParams(typeParams);
	}

	/**
	 * Replaces any earlier title in the column. A null title still creates a view, left GONE so
	 * that setTypeMargin treats it as absent.
	 */
	protected TextView createTitle(String title, boolean addToView) {
		if (mTitle != null) {
			mContent.removeView(mTitle);
		}
		mTitle = new TextView(getContext());
		mTitle.setText(title);
		if (addToView) {
			LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			titleParams.bottomMargin = UIProperties.GetMarginMin();
			mContent.addView(mTitle, 1, titleParams);
		}
		if (title == null) {
			mTitle.setVisibility(GONE);
		}

		setTypeMargin();

		return mTitle;
	}

	public void setTitle(String title) {
		if (mTitle != null) {
			mContent.removeView(mTitle);
		}
		mTitle = createTitle(title, true);
	}

	/**
	 * The local variable hides the field, and the caller stores the returned view. Dimmed text
	 * gets a fixed opaque grey ARGB colour.
	 */
	protected TextView createSubText(String subText, boolean isDimmed) {
		TextView mSubText = new TextView(getContext());
		mSubText.setText(subText);
		if (isDimmed) {
			mSubText.setTextColor(0xFFafafaf);
		}
		mContent.addView(mSubText);
		if (subText == null) {
			mSubText.setVisibility(GONE);
		}
		setTypeMargin();
		return mSubText;
	}

	/**
	 * The old sub text is removed before the new one is appended at the end of the column.
	 */
	public void setSubText(String subText, boolean textDimmed) {
		if (mSubText != null) {
			mContent.removeView(mSubText);
		}
		mSubText = createSubText(subText, textDimmed);
	}
}
