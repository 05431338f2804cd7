package de.brilaro.cewe.applib.core.ui.model;

import android.content.Context;
import android.view.View;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;

/**
 * The footnote under prices (as HTML): VAT included and, where the app shows shipping costs,
 * shipping costs on top. The shipping part is left out in the cart (it lists them) and is said to
 * be included at checkout.
 */
public final class PriceDisclaimer {

	public enum DisclaimerType {
		/** no footnote */
		NONE,
		/** under product prices; "shipping costs" underlined as a link */
		NORMAL,
		/** as NORMAL, not underlined */
		NORMAL_NO_UNDERLINE,
		/** in the cart, which lists the shipping costs itself */
		CART,
		/** at checkout: the total includes the shipping costs */
		CHECKOUT,
		/** under the price list */
		PRICELIST
	}

	private PriceDisclaimer() {
	}

	/**
	 * @param withAsterisk starts with the asterisk the marked prices point to
	 */
	public static String getPriceDisclaimer(Context context, DisclaimerType type, boolean withAsterisk) throws InterruptedException {
		return build(context, type, withAsterisk, false);
	}

	/** The short form, e.g. for bottom bars. */
	public static String getShortDisclaimer(Context context, DisclaimerType type, boolean withAsterisk) {
		return build(context, type, withAsterisk, true);
	}

	/**
	 * A text view with the footnote; tapping it runs onClick (e.g. to show the shipping costs).
	 */
	public static View createPricedisclaimerFootnoteView(Context context, View.OnClickListener onClick, DisclaimerType type) {
		final HtmlTextView view = new HtmlTextView(context);
		final int pad = UIProperties.GetPadding();
		view.setPadding(pad, pad, pad, pad);
		view.setText(build(context, type, true, false));
		if (onClick != null) {
			view.setOnClickListener(onClick);
		}
		return view;
	}

	static String build(Context context, DisclaimerType type, boolean withAsterisk, boolean isShort) {
		if (type == DisclaimerType.NONE) {
			return "";
		}
		final boolean withShipping = context.getResources().getBoolean(R.bool.show_shipping_costs);
		final String text;
		switch (type) {
			case CART:
				text = context.getString(isShort ? R.string.price_disclaimer_vat_short : R.string.price_disclaimer_vat);
				break;
			case CHECKOUT:
				text = context.getString(withShipping ? R.string.price_disclaimer_vat_and_shipping : R.string.price_disclaimer_vat);
				break;
			default:
				if (!withShipping) {
					text = context.getString(isShort ? R.string.price_disclaimer_vat_short : R.string.price_disclaimer_vat);
				} else {
					String shipping = context.getString(R.string.price_disclaimer_shipping_costs);
					if (type == DisclaimerType.NORMAL) {
						shipping = "<u>" + shipping + "</u>";
					}
					text = context.getString(isShort ? R.string.price_disclaimer_vat_plus_short : R.string.price_disclaimer_vat_plus, shipping);
				}
		}
		return withAsterisk ? context.getString(R.string.c_price_asterisk_1) + " " + text : text;
	}
}
