/*
 * Shows a bold heading over one store's name and address. The static createAddressString builds
 * the name-and-address text from a ViewAddressModel, so other code can use the same formatting
 * without this view. The constructor wraps the given store in such a model and passes it in.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.locfinder.UtilStoreLocation;
import de.brilaro.cewe.applib.core.ui.task.locfinder.ViewAddress;
import de.brilaro.cewe.xtci.model.StoreLocation;

/**
 * The store the user picked up the last order at: a heading, then the store's name and address.
 */
public class ViewLastFilial extends LinearLayout {

	public ViewLastFilial(Context context, StoreLocation store) {
		super(context);
		setOrientation(VERTICAL);
		final TextView title = new TextView(context);
		title.setText(R.string.my_account_last_store);
		title.setTypeface(null, Typeface.BOLD);
		addView(title);
		final TextView address = new TextView(context);
		// The store is wrapped in a ViewAddressModel so the constructor goes through the same
		// public formatter as outside callers.
		address.setText(createAddressString(new ViewAddress.ViewAddressModel(store)));
		addView(address);
	}

	/**
	 * The store's name in bold, its address on the next line.
	 */
	public static CharSequence createAddressString(ViewAddress.ViewAddressModel model) {
		final StoreLocation store = model.getStoreLocation();
		final SpannableStringBuilder sb = new SpannableStringBuilder(UtilStoreLocation.getNameFromStore(store));
		// The span is set before anything is appended, so it covers only the name.
		// SPAN_EXCLUSIVE_EXCLUSIVE keeps the appended address from picking up the bold style.
		sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		final String address = UtilStoreLocation.getFlatAddressFromStore(store);
		// With an empty address, the result is just the bold name, with no trailing line break.
		if (!address.isEmpty()) {
			sb.append('\n').append(address);
		}
		return sb;
	}
}
