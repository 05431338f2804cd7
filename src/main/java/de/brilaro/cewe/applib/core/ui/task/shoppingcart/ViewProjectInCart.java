/*
 * Builds one cart row in code: a fixed-size preview on the left, then a column holding the title,
 * the description, a right-aligned price, a minus/count/plus row and a remove button. setModel
 * fills every part from a ModelProject and keeps that model. The buttons never change the model
 * themselves. They hand the kept model, with the wanted count or the removal, to the callback from
 * setProjectActionCallback, so clicks do nothing until both a model and a callback are set. The
 * shown count changes only when the caller sets a new model or quantity.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Formatter;

/**
 * One project in the cart: preview, title, description, price, and its number of copies with
 * buttons to change it, and a button to remove it. The changes go to the ProjectActionCallback.
 */
public class ViewProjectInCart extends LinearLayout {

	/**
	 * Shown whenever the model has no preview of its own, and also before any model is set.
	 */
	private final Bitmap mNoPreview;
	private final boolean mForPrintJobs;
	private final ImageView mPreview;
	private final TextView mTitle;
	private final TextView mDescription;
	private final TextView mPrice;
	private final TextView mQuantity;
	private final View mQuantityRow;
	private final Button mRemove;
	private ModelProject mModel;
	private ProjectActionCallback mCallback;

	public ViewProjectInCart(Context context, boolean forPrintJobs, Bitmap noPreview) {
		super(context);
		mForPrintJobs = forPrintJobs;
		mNoPreview = noPreview;
		setOrientation(HORIZONTAL);
		int pad = UIProperties.dipToPix(12);
		setPadding(pad, pad, pad, pad);

		mPreview = new ImageView(context);
		mPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mPreview.setImageBitmap(noPreview);
		// An 80 dp square; FIT_CENTER keeps the preview's proportions inside it.
		addView(mPreview, new LayoutParams(UIProperties.dipToPix(80), UIProperties.dipToPix(80)));

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		texts.setPadding(pad, 0, 0, 0);
		// Width 0 with weight 1 lets the text column take all the width the preview leaves.
		addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		mTitle = new TextView(context);
		mTitle.setTypeface(null, Typeface.BOLD);
		texts.addView(mTitle);
		mDescription = new TextView(context);
		texts.addView(mDescription);
		mPrice = new TextView(context);
		mPrice.setGravity(Gravity.END);
		texts.addView(mPrice);

		LinearLayout quantityRow = new LinearLayout(context);
		quantityRow.setOrientation(HORIZONTAL);
		quantityRow.setGravity(Gravity.CENTER_VERTICAL);
		Button minus = new Button(context);
		minus.setText("-");
		minus.setOnClickListener(v -> changeQuantity(-1));
		mQuantity = new TextView(context);
		mQuantity.setGravity(Gravity.CENTER);
		mQuantity.setMinWidth(UIProperties.dipToPix(32));
		Button plus = new Button(context);
		plus.setText("+");
		plus.setOnClickListener(v -> changeQuantity(1));
		quantityRow.addView(minus);
		quantityRow.addView(mQuantity);
		quantityRow.addView(plus);
		// Kept so that setModel and setQuantity can hide the whole count row at once.
		mQuantityRow = quantityRow;
		texts.addView(quantityRow);

		mRemove = new Button(context);
		mRemove.setText(R.string.editor_contextmenu_delete);
		// Before setModel or setProjectActionCallback has run, a click does nothing.
		mRemove.setOnClickListener(v -> {
			if (mCallback != null && mModel != null) {
				mCallback.onRemove(mModel);
			}
		});
		texts.addView(mRemove);
	}

	/**
	 * Asks for the model's count plus delta. With 3 copies, minus gives onChangeQuantity(model,
	 * 2), and with 1 copy it asks for 0. The label stays as it is until a new model or quantity is
	 * set.
	 */
	private void changeQuantity(int delta) {
		if (mCallback != null && mModel != null) {
			mCallback.onChangeQuantity(mModel, mModel.getQuantity() + delta);
		}
	}

	public void setModel(ModelProject model) {
		mModel = model;
		// A model without a preview falls back to mNoPreview, so an earlier project's image never
		// stays.
		mPreview.setImageBitmap(model.getPreview() != null ? model.getPreview() : mNoPreview);
		setTitle(model.getTitle());
		setDescription(model.getDescription());
		setQuantity(model.getQuantity());
		// Shown only when the model both allows and wants the count. This runs after setQuantity,
		// so it sets the row's visibility last.
		mQuantityRow.setVisibility(model.isQuantityAllowed() && model.quantityShouldBeShown() ? VISIBLE : GONE);
		// Without a total price the previous price text stays as it was.
		if (model.getTotalPriceMoney() != null) {
			setTotalPrice(Formatter.formatMoney(getContext(), model.getTotalPriceMoney()));
		}
	}

	public ModelProject getModel() {
		return mModel;
	}

	public void setProjectActionCallback(ProjectActionCallback callback) {
		mCallback = callback;
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setDescription(String description) {
		mDescription.setText(description);
	}

	/**
	 * 0 hides the copies and the remove button (a summary of several projects).
	 */
	public void setQuantity(int quantity) {
		mQuantity.setText(String.valueOf(quantity));
		// Only the remove button's hiding here is final; nothing in this class shows it again.
		if (quantity == 0) {
			mQuantityRow.setVisibility(GONE);
			mRemove.setVisibility(GONE);
		}
	}

	public void setTotalPrice(String price) {
		mPrice.setText(price);
	}

	public void setPriceVisible(boolean visible) {
		mPrice.setVisibility(visible ? VISIBLE : GONE);
	}
}
