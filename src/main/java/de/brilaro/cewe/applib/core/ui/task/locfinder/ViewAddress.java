/*
 * Shows one store as a vertical row of three text lines: bold name, flat address and distance.
 * setModel takes the store from its model and fills the lines through UtilStoreLocation's text
 * helpers, which give empty text for missing parts.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.xtci.model.StoreLocation;

import java.util.Locale;

/**
 * A row of the store list: name, address and distance of a store.
 */
public class ViewAddress extends LinearLayout {

	/**
	 * One store found by a search.
	 */
	public static class ViewAddressModel {
		/**
		 * The store the row shows; the model only wraps it for the list.
		 */
		private final StoreLocation mStoreLocation;

		public ViewAddressModel(StoreLocation storeLocation) {
			mStoreLocation = storeLocation;
		}

		public StoreLocation getStoreLocation() {
			return mStoreLocation;
		}
	}

	private final TextView mName;
	private final TextView mAddress;
	private final TextView mDistance;

	public ViewAddress(Context context) {
		super(context);
		setOrientation(VERTICAL);
		int pad = UIProperties.dipToPix(8);
		setPadding(pad, pad, pad, pad);
		mName = new TextView(context);
		mName.setTypeface(null, Typeface.BOLD);
		addView(mName);
		mAddress = new TextView(context);
		addView(mAddress);
		mDistance = new TextView(context);
		addView(mDistance);
	}

	/**
	 * Each call overwrites all three lines, so a reused row never keeps text of an earlier store.
	 */
	public void setModel(ViewAddressModel model) {
		StoreLocation store = model.getStoreLocation();
		mName.setText(UtilStoreLocation.getNameFromStore(store));
		mAddress.setText(UtilStoreLocation.getFlatAddressFromStore(store));
		// stores listed without a search point have no distance
		mDistance.setText(store.getDistance() == null ? "" : String.format(Locale.getDefault(), "%.1f km", store.getDistance().getValue()));
	}
}
