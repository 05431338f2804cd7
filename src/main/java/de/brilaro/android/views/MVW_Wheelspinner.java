package de.brilaro.android.views;

import android.widget.BaseAdapter;

/**
 * The spinners of the price list (one per adapter) report their choices with this listener.
 */
public final class MVW_Wheelspinner {

	private MVW_Wheelspinner() {
	}

	/**
	 * The item at the position of the adapter was chosen; isScrolled when the user moved the spinner.
	 */
	public interface OnItemChangedListener {
		void onItemChanged(BaseAdapter adapter, int position, boolean isScrolled);
	}
}
