/*
 * Builds the views for each step of the price-list navigation. It creates the category list
 * itself. For the format or type, paper, cover or size, and price-list steps, it hands off to a
 * category-specific IViewCreator from IPriceListSpecifics when one exists, and passes itself along
 * so the delegate can reach the shared helpers. When no delegate exists, these steps return null,
 * except the price-list step, which falls back to a generic details view. Titles depend on the
 * current state, and the delegate is asked first for the later steps.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.pricelist_detail.ViewPriceListDetails;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;

import java.util.List;

public class ViewCreatorPricelist implements IViewCreator {

	private AbsViewPriceList.IStringProviderPriceList mStringProvider;
	private ArticleProvider mArticleProvider;
	private IPriceListSpecifics mPriceListSpecifics;
	private Context mContext;

	public ViewCreatorPricelist(Context context, AbsViewPriceList.IStringProviderPriceList stringProvider, ArticleProvider artProvider,
			IPriceListSpecifics priceListSpecifics) {
		mContext = context;
		mStringProvider = stringProvider;
		mArticleProvider = artProvider;
		mPriceListSpecifics = priceListSpecifics;
	}

	/**
	 * A click maps the row position back into the categories list. The listener may be null, in
	 * which case clicks are ignored.
	 */
	ListView createCategoryView(final List<PriceListCategories> categories, final OnCategoryClickedListener clickListener) {
		ListView listview = new ListView(mContext);

		listview.setOnItemClickListener((parent, view, position, id) -> {
			if (clickListener != null) {
				clickListener.onCategoryClicked(categories.get(position));
			}
		});

		listview.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return categories.size();
			}


			@Override
			public String getItem(int position) {
				return mStringProvider.getStringForProductCEWE(categories.get(position));
			}


			@Override
			public long getItemId(int position) {
				return categories.get(position).getClass().hashCode();
			}


			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// convertView is ignored, so a new padded entry is built for every row that gets
				// displayed.
				ViewPriceListEntry entry = createGenericListEntry();
				entry.setTitle(getItem(position));

				return entry;
			}
		});
		// Single choice lets the ListView call setChecked on ViewPriceListEntry, which mirrors the
		// checked flag into the row's selected state.
		listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		return listview;
	}

	private View getFooterView() {
		return PriceDisclaimer.createPricedisclaimerFootnoteView(mContext, null, PriceDisclaimer.DisclaimerType.NORMAL_NO_UNDERLINE);
	}


	/**
	 * Pads the list by 50dp at the bottom and turns off clipping to that padding. The last rows
	 * can then scroll above the disclaimer pinned to the bottom of the wrapper. The list becomes a
	 * child of the wrapper, so the caller must add the returned wrapper, not the list.
	 */
	public View createFooterViewForList(ListView listView) {
		RelativeLayout wrapper = new RelativeLayout(mContext);
		listView.setClipToPadding(false);
		listView.setPadding(0, 0, 0, UIProperties.dipToPix(50));
		RelativeLayout.LayoutParams lpListview = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpListview.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		wrapper.addView(listView, lpListview);

		RelativeLayout.LayoutParams lpFootNote = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpFootNote.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		wrapper.addView(getFooterView(), lpFootNote);
		return wrapper;
	}


	public ViewPriceListEntry createGenericListEntry() {
		ViewPriceListEntry entry = new ViewPriceListEntry(mContext);
		int margin = UIProperties.GetMargin() * 2;
		entry.setPadding(margin, margin, margin, margin);

		return entry;
	}


	/**
	 * Clears any article choice: a category array holding a single null, article number -1, and no
	 * product-specific state. It runs when the format step opens, so choices made on an earlier
	 * pass do not carry into later steps.
	 */
	private void resetPriceListState(PriceListState state) {
		state.setArticleCategoryToShowInPriceList(new ArticleCategory[] { null });
		state.setArticleNrToShowInPriceList(-1);
		state.setProductSpecificState(null);
	}


	@Override
	public View createFormatOrTypeView(PriceListState state, android.view.View.OnClickListener clickListener) {
		resetPriceListState(state);

		// Returns null when the category has no creator of its own.
		if (mPriceListSpecifics.isViewCreatorAvailable(state.getPriceListCategory())) {

			// A fresh delegate is requested on each call. This creator is passed in as the parent.
			IViewCreator creator = mPriceListSpecifics.getViewCreatorForCategory(state.getPriceListCategory(), mContext, mStringProvider, mArticleProvider,
					this);
			return creator.createFormatOrTypeView(state, clickListener);
		}
		return null;
	}


	@Override
	public View createPaperView(PriceListState state, android.view.View.OnClickListener clickListener) {
		if (mPriceListSpecifics.isViewCreatorAvailable(state.getPriceListCategory())) {

			IViewCreator creator = mPriceListSpecifics.getViewCreatorForCategory(state.getPriceListCategory(), mContext, mStringProvider, mArticleProvider,
					this);
			return creator.createPaperView(state, clickListener);
		}
		return null;
	}


	@Override
	public View createCoverOrSizeView(PriceListState state, android.view.View.OnClickListener clickListener) {
		if (mPriceListSpecifics.isViewCreatorAvailable(state.getPriceListCategory())) {

			IViewCreator creator = mPriceListSpecifics.getViewCreatorForCategory(state.getPriceListCategory(), mContext, mStringProvider, mArticleProvider,
					this);
			return creator.createCoverOrSizeView(state, clickListener);
		}
		return null;
	}

	@Override
	public View createPriceListView(PriceListState state, android.view.View.OnClickListener clickListener) {

		if (mPriceListSpecifics.isViewCreatorAvailable(state.getPriceListCategory())) {

			IViewCreator creator = mPriceListSpecifics.getViewCreatorForCategory(state.getPriceListCategory(), mContext, mStringProvider, mArticleProvider,
					this);
			// A delegate may return null to take the generic details view below.
			View view = creator.createPriceListView(state, clickListener);
			if (view != null) {
				return view;
			}
		}

		// The fallback view shows the article number and categories stored in the state. It gets a
		// new footnote manager, so its footnote numbering starts at 1. initLazy is called before
		// the view is returned.
		ViewPriceListDetails view = new ViewPriceListDetails(mContext, state.getArticleNrToShowInPriceList(), state.getArticleCategoryToShowInPriceList(), true,
				mStringProvider, new PriceListFootnoteManager(mContext));
		view.initLazy();
		return view;
	}


	@Override
	public String getTitleForState(PriceListState state) {
		// Worked cases: CATEGORIES gives the nav_prices string, and FORMAT_OR_TYPE gives the
		// product name. Any other state asks the delegate first. If the delegate has no title,
		// PRICELIST falls back to the product name and every other state gets null.
		if (state.getCurrentState() == PriceListState.CurrentState.CATEGORIES) {
			return mStringProvider.getStringResource(R.string.nav_prices);
		}
		else if (state.getCurrentState() == PriceListState.CurrentState.FORMAT_OR_TYPE) {
			return mStringProvider.getStringForProductCEWE(state.getPriceListCategory());
		}
		else {
			if (mPriceListSpecifics.isViewCreatorAvailable(state.getPriceListCategory())) {
				IViewCreator creator = mPriceListSpecifics.getViewCreatorForCategory(state.getPriceListCategory(), mContext, mStringProvider,
						mArticleProvider, this);
				String title = creator.getTitleForState(state);
				if (title != null) {
					return title;
				}
			}
			if (state.getCurrentState() == PriceListState.CurrentState.PRICELIST) {
				return mStringProvider.getStringForProductCEWE(state.getPriceListCategory());
			}
			else {
				return null;
			}
		}
	}


	/**
	 * Receives the category of the row that was tapped in createCategoryView.
	 */
	interface OnCategoryClickedListener {

		public void onCategoryClicked(PriceListCategories category);
	}
}
