package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.xtci.model.StoreLocation;

import java.util.Locale;

import std.Optional;
import std.Procedure;

/**
 * The store finder without a map: the stores around the user's position (or around a place typed
 * in), nearest first. A tap selects a store, the button (or the extra bottom view's) takes it.
 */
public class ViewLocationFinderSimpleList extends LinearLayout {

	private final AdapterLocationSearch mAdapter;
	private final Procedure<Optional<StoreLocation>> mStoreChosenCallback;
	private final AbsExtraBottomView mExtraBottomView;
	private Button mSelect;
	private LocationQuery mQuery;
	private StoreLocation mSelected;

	public ViewLocationFinderSimpleList(Context context, Locale locale, Procedure<Optional<StoreLocation>> storeChosenCallback,
			int textResForSelection, AbsExtraBottomView extraBottomView, Runnable onNoStoresFound, boolean filterLocale) {
		super(context);
		setOrientation(VERTICAL);
		mStoreChosenCallback = storeChosenCallback;
		mExtraBottomView = extraBottomView;
		// places typed in are looked up in the shop's country, as on the map
		mAdapter = new AdapterLocationSearch(context, locale);

		int pad = UIProperties.dipToPix(8);
		EditText search = new EditText(context);
		search.setSingleLine(true);
		search.setHint(R.string.locfinder_search);
		search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		search.setOnEditorActionListener((v, actionId, event) -> {
			if (mQuery != null && v.getText().length() > 0) {
				mAdapter.search(mQuery, v.getText().toString());
				return true;
			}
			return false;
		});
		addView(search, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		ListView list = new ListView(context);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener((parent, view, position, id) -> {
			mSelected = mAdapter.getItem(position).getStoreLocation();
			mSelect.setEnabled(true);
			if (mExtraBottomView != null) {
				mExtraBottomView.onStoreSelected(mSelected);
				mExtraBottomView.setVisibility(VISIBLE);
				mExtraBottomView.openView();
			}
		});
		addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		if (extraBottomView != null) {
			// the store's panel shows once a store is picked: empty, it would only hide the list
			extraBottomView.setVisibility(GONE);
			addView(extraBottomView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		mSelect = new Button(context);
		mSelect.setText(textResForSelection);
		mSelect.setEnabled(false);
		mSelect.setPadding(pad, pad, pad, pad);
		mSelect.setOnClickListener(v -> mStoreChosenCallback.apply(getSelectedStore()));
		// an extra bottom view brings its own button for the selection
		if (extraBottomView == null) {
			addView(mSelect, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		mAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				if (mAdapter.hasFinishedValidSearchWithoutResult() && onNoStoresFound != null) {
					onNoStoresFound.run();
				}
			}
		});
	}

	/**
	 * Searches around the device's position.
	 */
	public void search(LocationQuery query) {
		mQuery = query;
		mAdapter.search(getContext(), query);
	}

	public Optional<StoreLocation> getSelectedStore() {
		return mSelected == null ? Optional.none() : Optional.some(mSelected);
	}

	public boolean closeExtraView() {
		return mExtraBottomView != null && mExtraBottomView.closeView();
	}
}
