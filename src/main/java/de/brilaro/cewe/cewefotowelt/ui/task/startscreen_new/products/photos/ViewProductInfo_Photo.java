/*
 * Shows the product-info view for one photo format and fills it on a background thread. A format
 * config is resolved into a PhotoFormat, then setPhotoFormat waits for the inherited mLoaded
 * before it writes title, texts, available sizes, price, delivery time and disclaimer. The current
 * config is registered with the base class as the reconstruction argument for setPhotoConfig, so
 * that the base class can rebuild the same content.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import android.content.Context;
import android.util.AttributeSet;

import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.utils.UtilDelivery;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info.ViewProductInfo;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.concurrent.Forked;

import java.util.List;

public class ViewProductInfo_Photo extends ViewProductInfo {

	public ViewProductInfo_Photo(Context context) {
		this(context, null);
	}

	public ViewProductInfo_Photo(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ViewProductInfo_Photo(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// No config is known yet, so null is registered; setPhotoFormat replaces it with the real
		// config once one is shown.
		setReconstructionMethod(this::setPhotoConfig, null);
	}

	public void setPhotoConfig(ViewContext ctx, PhotoFormat.Config config) {
		// The lookup may block, so it runs on a forked thread and never on the caller's thread.
		Forked.fork(() -> {
			try {
				setPhotoFormat(ctx, PhotoFormat.getByConfig(ctx, config));
			} catch (InterruptedException e) {
				// Go out silent. The runnable ends here.
			}
		});
	}

	public void setPhotoFormat(ViewContext ctx, PhotoFormat photoFormat) throws InterruptedException {
		// Registered before the wait, so the config is stored even if the thread is interrupted
		// while waiting.
		setReconstructionMethod(this::setPhotoConfig, photoFormat.getConfig());

		// Blocks until the base class releases mLoaded; without it the setters below could run
		// before the view's content is ready.
		mLoaded.await();

		setTitle(photoFormat.getTitle());
		setSubtitle(photoFormat.getSubtitle());
		setMainText(photoFormat.getInfoText());
		setCategoriesText(getAvailableSizesString(ctx.getContext(), ctx.getResources(), UtilPhoto.getAvailableHeights(ctx.getContext(), photoFormat.getArticleCategory())));
		setPrice(photoFormat.getPrice());
		setInfoArticleDeliveryAndDisclaimer(ctx, photoFormat.getArticleCategory());
	}

	protected void setInfoArticleDeliveryAndDisclaimer(ViewContext ctx, ArticleCategory articleCategory) throws InterruptedException {
		UtilDelivery.getMailOrderOrFirstAvailableDeliveryType(ctx.getArticleProvider(), articleCategory);
		String days = de.brilaro.cewe.applib.core.ui.model.UtilProductInfo.getFromToShippingTime(articleCategory, ctx.getArticleProvider());
		// With no shipping time, neither the delivery text nor the disclaimer is set.
		if (days != null) {
			setDeliveryText(ctx.getContext().getString(R.string.st_tile_delivery_in_days, days));
			setDisclaimerConfig(new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, articleCategory, PriceListCategories.allCategories()));
		}
	}

	private static String getAvailableSizesString(Context context, CWResources resources, List<ArticleCategory> availableHeights) {
		String res = "";
		// Joins the readable size of each height with ", " but adds none after the last entry or
		// after an empty size; for sizes "X", "", "Y" this yields "X, Y".
		for (ArticleCategory availableHeight : availableHeights) {
			String readablePrintSize = de.brilaro.cewe.applib.core.ui.model.UtilProductInfo.getReadablePrintSize(context, availableHeight, resources.getArticleProvider()).trim();
			res += readablePrintSize;
			if (availableHeight != availableHeights.get(availableHeights.size() - 1)) {
				if (!readablePrintSize.isEmpty()) {
					res += ", ";
				}
			}
		}
		return context.getString(R.string.st_tile_available_sizes, res);
	}
}
