/*
 * Builds a tappable list of the countries of one keyaccount group. The constructor reads the
 * group's entries from the resources, skips the deactivated locales, names each country in the
 * active locale and moves the first one whose country code matches the active locale to the front.
 * The inner adapter and the click listener both read mCountries by position, so the row shown and
 * the Country handed to the callback always agree. The callback set later receives the tapped
 * Country, while getFirstElement gives the proposed one without a tap.
 */
package de.brilaro.cewe.applib.core.ui.task.appsetup;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.UtilCountrySelection;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.lang.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The countries of a keyaccount group (without the deactivated ones) with their flags, named in
 * the app's language. The country of the active locale is proposed: it comes first.
 */
public class ViewCountrySelection extends ListView {
	/**
	 * Filled only in the constructor and never changed afterwards, so adapter positions stay valid
	 * for the life of the view.
	 */
	private final List<Country> mCountries = new ArrayList<>();
	private final boolean mIsTablet;
	private Function<Country, Void> mSelectedCallback;

	public ViewCountrySelection(UIController controller, Activity activity, boolean isTablet, boolean multicustomer,
			Locale activeLocale, String keyaccountGroup, Set<Locale> deactivatedCountries) {
		super(activity);
		mIsTablet = isTablet;
		setBackgroundColor(controller.getDefaultColorBackground());
		final CWResources cewe = controller.getCEWE().getModule(CWMResources.class).getFactory();
		final List<KeyaccountGroupProvider.Entry> entries;
		try {
			// An unknown group is turned into an unchecked exception, so the view cannot be
			// constructed without the group's entries.
			entries = cewe.getKeyaccountGroupProvider().getEntries(keyaccountGroup);
		} catch (EntityNotFoundException e) {
			throw new RuntimeException(e);
		}
		boolean proposed = false;
		for (KeyaccountGroupProvider.Entry entry : entries) {
			if (deactivatedCountries.contains(entry.getLocale())) {
				continue;
			}
			final Country c = new Country();
			c.setLocale(entry.getLocale());
			c.setName(UtilCountrySelection.translate(entry.getLocale(), activeLocale, cewe));
			// Only the country part of the locale is compared, and only the first match moves.
			// With active locale de_CH and entries de_DE, fr_CH, de_CH, the list becomes fr_CH,
			// de_DE, de_CH.
			if (!proposed && entry.getLocale().getCountry().equals(activeLocale.getCountry())) {
				proposed = true;
				mCountries.add(0, c);
			} else {
				mCountries.add(c);
			}
		}
		setAdapter(new CountryAdapter());
		// Taps are ignored while no callback is set. The position indexes mCountries directly,
		// because the adapter shows that list in the same order.
		setOnItemClickListener((parent, view, position, id) -> {
			if (mSelectedCallback != null) {
				mSelectedCallback.apply(mCountries.get(position));
			}
		});
	}

	public void setSelectedCallback(Function<Country, Void> callback) {
		mSelectedCallback = callback;
	}

	/** The proposed country (the first one shown), null without countries. */
	public Country getFirstElement() {
		return mCountries.isEmpty() ? null : mCountries.get(0);
	}

	private class CountryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mCountries.size();
		}

		@Override
		public Country getItem(int position) {
			return mCountries.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, since the list never changes after construction.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused when it is a TextView. Padding is 16 dp on tablets and 10
			// dp otherwise, converted to pixels.
			final TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
			final int pad = UIProperties.dipToPix(mIsTablet ? 16 : 10);
			tv.setPadding(pad, pad, pad, pad);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setCompoundDrawablePadding(pad);
			final Country c = getItem(position);
			tv.setText(c.getName());
			// The flag is drawn left of the name, looked up by the locale's country code.
			tv.setCompoundDrawablesWithIntrinsicBounds(UtilCountrySelection.getFlagResource(c.getLocale().getCountry()), 0, 0, 0);
			return tv;
		}
	}
}
