package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.graphics.BitmapFactory;
import android.widget.ScrollView;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;

import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The details of one project of the cart, opened from the cart list: the project with its copies
 * (changed and removed through the cart's ProjectActionCallback) and the price note, whose
 * shipping link leads to the price list.
 */
public abstract class ViewProductDetails extends ScrollView {

	private final ProjectActionCallback mCallback;
	private final ViewProjectInCart mEntry;
	private final TextView mDisclaimer;
	private String mProjectId;

	public ViewProductDetails(UIController controller, ServiceProjects serviceProjects, AbsAnalyticsCewe analytics,
			ProjectActionCallback callback, ViewShoppingCartNew cartView) {
		super(controller.getContext());
		mCallback = callback;
		LinearLayout content = new LinearLayout(getContext());
		content.setOrientation(LinearLayout.VERTICAL);
		int pad = UIProperties.dipToPix(12);
		content.setPadding(pad, pad, pad, pad);
		addView(content);

		mEntry = new ViewProjectInCart(getContext(), false,
				BitmapFactory.decodeResource(getResources(), R.drawable.global_project_no_image));
		// removing the project closes the details; the cart is rebuilt by the callback
		mEntry.setProjectActionCallback(new ProjectActionCallback() {
			@Override
			public void onChangeQuantity(ModelProject model, int quantity) {
				mCallback.onChangeQuantity(model, quantity);
			}

			@Override
			public void onRemove(ModelProject model) {
				mCallback.onRemove(model);
				parentCloseView();
			}

			@Override
			public void onEdit(ModelProject model) {
				parentCloseView();
				mCallback.onEdit(model);
			}
		});
		content.addView(mEntry);

		mDisclaimer = new TextView(getContext());
		mDisclaimer.setPadding(0, pad, 0, 0);
		mDisclaimer.setOnClickListener(this::onClickShipmentPriceDisclaimer);
		content.addView(mDisclaimer);
	}

	/**
	 * Shows the given project (the cart calls it again with a fresh model after a change).
	 */
	public void setModelProject(ModelProject model) throws InterruptedException {
		mProjectId = model.getProjectId();
		mEntry.setModel(model);
		mDisclaimer.setText(Html.fromHtml(PriceDisclaimer.getPriceDisclaimer(getContext(), PriceDisclaimer.DisclaimerType.CART, true)));
	}

	public String getProjectId() {
		return mProjectId;
	}

	/**
	 * Closes the dialog the details are shown in.
	 */
	public abstract void parentCloseView();

	abstract void onClickShipmentPriceDisclaimer(View v);
}
