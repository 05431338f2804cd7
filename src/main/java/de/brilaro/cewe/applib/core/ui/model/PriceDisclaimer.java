package de.brilaro.cewe.applib.core.ui.model;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.core.concurrent.Interrupt;

/**
 * The notes shown below prices: prices include VAT, and (where shipping is not part of the price)
 * shipping costs come on top. The shipping note is underlined as a link except where the type
 * says otherwise.
 */
public final class PriceDisclaimer {

	public enum DisclaimerType {
		/** below product prices; the shipping note is a link */
		NORMAL,
		/** the same without the link look */
		NORMAL_NO_UNDERLINE,
		/** in the price list */
		PRICELIST,
		/** in the shopping cart, whose total is still without shipping */
		CART,
		/** in the checkout, whose total includes shipping */
		CHECKOUT,
		/** products whose prices need no note */
		NONE
	}

	private PriceDisclaimer() {
	}

	/**
	 * The full disclaimer (HTML). Built on worker threads; a cancelled build stops here.
	 */
	public static String getPriceDisclaimer(Context context, DisclaimerType type, boolean withShipping) throws InterruptedException {
		Interrupt.check();
		if (type == DisclaimerType.NONE) {
			return "";
		}
		String text = context.getString(R.string.price_disclaimer_vat);
		// the checkout's total already holds the shipping costs
		if (withShipping && type != DisclaimerType.CHECKOUT) {
			text += " " + shipping(context, type);
		}
		return text;
	}

	/**
	 * The short form for narrow places, e.g. "incl. VAT plus shipping".
	 */
	public static String getShortDisclaimer(Context context, DisclaimerType type, boolean withShipping) {
		if (type == DisclaimerType.NONE) {
			return "";
		}
		String text = context.getString(R.string.price_disclaimer_vat_short);
		if (withShipping && type != DisclaimerType.CHECKOUT) {
			text += " " + shipping(context, type);
		}
		return text;
	}

	/**
	 * A footnote view holding the disclaimer with shipping note.
	 */
	public static View createPricedisclaimerFootnoteView(Context context, AttributeSet attrs, DisclaimerType type) {
		TextView view = new TextView(context, attrs);
		String text;
		try {
			text = getPriceDisclaimer(context, type, true);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			text = context.getString(R.string.price_disclaimer_vat);
		}
		view.setText(Html.fromHtml(text));
		return view;
	}

	private static String shipping(Context context, DisclaimerType type) {
		String shipping = context.getString(R.string.price_disclaimer_shipping);
		return type == DisclaimerType.NORMAL_NO_UNDERLINE ? shipping : "<u>" + shipping + "</u>";
	}
}
