/*
 * Keeps a copy of the given partners and rebuilds the shown subset in update whenever the search
 * text changes or the limit is lifted. The adapter and the tap handler both read that subset, so a
 * tapped position maps to the partner drawn there. A tap marks the partner, repaints the rows for
 * the highlight and passes the partner to the callback. From top to bottom it stacks the search
 * layout, the list (taking the spare height), the show-all button and a row holding the country
 * and code buttons, which only forward to the click listeners passed in.
 */
package de.brilaro.cewe.applib.core.ui.task.appsetup;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.databinding.AppsetupChooseCodeBinding;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;
import de.brilaro.cewe.xtci.model.Keyaccount;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.lang.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The partners of a country as a list to tap on, with a search field above it. While the limit is
 * on only the first partners show, with a button to show all; below the list the user can pick
 * another country or enter a partner code instead.
 */
public class ViewPartnerChooseByList extends LinearLayout {
	/** partners shown while the limit is on */
	static final int ACCOUNT_LIMIT = 10;

	/**
	 * A copy of the caller's list, so later changes to that list do not reach the view.
	 */
	private final List<Keyaccount> mAccounts;
	/**
	 * The filtered and possibly truncated subset that the adapter shows. It is rebuilt by update.
	 */
	private final List<Keyaccount> mShown = new ArrayList<>();
	private final PartnerAdapter mAdapter = new PartnerAdapter();
	private final Button mBtnShowAll;
	private boolean mAccountLimitEnabled;
	private String mFilter = "";
	private Keyaccount mSelected;
	private Function<Keyaccount, Void> mSelectedCallback;

	public ViewPartnerChooseByList(UIController controller, Context context, List<Keyaccount> keyaccounts,
			ListeningExecutorService exec, KeyaccountGroupProvider.Entry entry, boolean accountLimitEnabled,
			View.OnClickListener onChooseCountry, View.OnClickListener onEnterCode) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(controller.getDefaultColorBackground());
		mAccounts = new ArrayList<>(keyaccounts);
		// The limit only switches on when it can cut something. Requested with 8 partners it stays
		// off; requested with 25 it is on.
		mAccountLimitEnabled = accountLimitEnabled && keyaccounts.size() > ACCOUNT_LIMIT;
		final int margin = UIProperties.GetMargin();

		final AppsetupChooseCodeBinding search = AppsetupChooseCodeBinding.inflate(LayoutInflater.from(context), this, true);
		search.txtSearch.setHint(R.string.appsetup_search_partner);
		search.txtSearch.setSingleLine(true);
		search.txtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Trimmed and lower-cased with the root locale, so matching does not depend on the
				// device language.
				mFilter = s.toString().trim().toLowerCase(Locale.ROOT);
				update();
			}
		});

		final ListView list = new ListView(context);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener((parent, view, position, id) -> {
			// Reads mShown, not mAccounts, because list positions refer to the filtered rows.
			mSelected = mShown.get(position);
			mAdapter.notifyDataSetChanged();
			if (mSelectedCallback != null) {
				mSelectedCallback.apply(mSelected);
			}
		});
		addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

		mBtnShowAll = new Button(context);
		mBtnShowAll.setText(R.string.appsetup_show_all_partners);
		mBtnShowAll.setOnClickListener(v -> {
			// Lifting the limit is final; nothing turns it back on.
			mAccountLimitEnabled = false;
			update();
		});
		addView(mBtnShowAll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		final LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(HORIZONTAL);
		buttons.setPadding(margin, margin, margin, margin);
		final Button btnCountry = new Button(context);
		btnCountry.setText(R.string.appsetup_other_country);
		btnCountry.setOnClickListener(onChooseCountry);
		buttons.addView(btnCountry, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		final Button btnCode = new Button(context);
		btnCode.setText(R.string.menu_choose_code);
		btnCode.setOnClickListener(onEnterCode);
		buttons.addView(btnCode, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		update();
	}

	/** Runs with the partner the user tapped. */
	public void setSelectedCallback(Function<Keyaccount, Void> callback) {
		mSelectedCallback = callback;
	}

	/** The tapped partner is no longer marked. */
	public void deselect() {
		mSelected = null;
		mAdapter.notifyDataSetChanged();
	}

	/** false once the user asked for all partners (or there are few enough). */
	public boolean getAccoutLimitEnabled() {
		return mAccountLimitEnabled;
	}

	/** The partners matching the search, the first ACCOUNT_LIMIT of them while the limit is on. */
	private void update() {
		mShown.clear();
		for (Keyaccount k : mAccounts) {
			if (mFilter.isEmpty() || matches(k.getName()) || matches(k.getShortName())) {
				mShown.add(k);
			}
		}
		// The cut applies only while the search is empty. With 25 partners and no search, 10 show
		// and the button is visible. A search matching 14 shows all 14 and hides the button.
		// Clearing the search shows 10 again, unless the button was pressed.
		final boolean limited = mAccountLimitEnabled && mFilter.isEmpty() && mShown.size() > ACCOUNT_LIMIT;
		if (limited) {
			mShown.subList(ACCOUNT_LIMIT, mShown.size()).clear();
		}
		mBtnShowAll.setVisibility(limited ? VISIBLE : GONE);
		mAdapter.notifyDataSetChanged();
	}

	private boolean matches(String name) {
		// A null name never matches. Otherwise this is a case-insensitive substring test against
		// the current filter, which is already lower case.
		return name != null && name.toLowerCase(Locale.ROOT).contains(mFilter);
	}

	private class PartnerAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mShown.size();
		}

		@Override
		public Keyaccount getItem(int position) {
			return mShown.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the partner's own id, not the position.
			return mShown.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
			final int margin = UIProperties.GetMargin();
			tv.setPadding(margin, margin, margin, margin);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			final Keyaccount k = getItem(position);
			// The short name stands in when the partner has no name.
			tv.setText(k.getName() != null ? k.getName() : k.getShortName());
			// The marked row is found by identity and drawn with a translucent dark background.
			// All other rows are transparent.
			tv.setBackgroundColor(k == mSelected ? 0x33000000 : Color.TRANSPARENT);
			return tv;
		}
	}
}
