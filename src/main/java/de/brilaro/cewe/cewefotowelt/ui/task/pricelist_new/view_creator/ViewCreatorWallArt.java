/*
 * Builds the wall-art steps of the price list flow: a list of wall-art categories taken from the
 * price list category, then papers for the chosen category, then sizes for that category and an
 * optional paper. Each step returns a ListView wrapped by the generic creator's footer view. A row
 * click stores the choice in a WallartSpecificState held on the shared PriceListState, sets what
 * the price list should show, and calls the continue listener. The paper and size views read the
 * category stored by the first step. getTitleForState reads the stored choices to title each step,
 * falling back to the category name when no paper was chosen.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.view_creator;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.assistent.AbsUISAssistent.AssistentItem;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsViewPriceList.IStringProviderPriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.IViewCreator;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListState;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListState.IProductSpecificState;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewCreatorPricelist;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewPriceListEntry;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar.ViewPaper;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.UtilWallArt;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.ViewPaperResourceProviderPoster;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.WallDecoSelection;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views.ViewChooseSize;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views.ViewChooseSize.SizeChoice;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class ViewCreatorWallArt implements IViewCreator {

	// ---------------------------------------------------
	// INSTANCE VARIABLES
	// ---------------------------------------------------

	private Context mController;

	/**
	 * Used to filter offered categories, to price them and to look up papers.
	 */
	private ArticleProvider mArticleProvider;

	/**
	 * Shared factory for row views and for the footer wrapper returned by each create method.
	 */
	private ViewCreatorPricelist mGenericCreator;

	/**
	 * Wraps the constructor's string provider to add wall-art category names.
	 */
	private StringProviderWallArt mStringProvider;

	/**
	 * Keeps wall-art choices across steps. The paper can be null in the size step and in titles,
	 * which both check for it; the size holds the display text of the chosen size and later serves
	 * as a title.
	 */
	private class WallartSpecificState implements IProductSpecificState {
		private ArticleCategory mWallartType;
		private ArticlePaper mPaper;
		private String mSize;

		public String getSize() {
			return mSize;
		}

		public void setSize(String size) {
			mSize = size;
		}

		public ArticlePaper getPaper() {
			return mPaper;
		}

		public void setPaper(ArticlePaper paper) {
			mPaper = paper;
		}

		public ArticleCategory getWallartType() {
			return mWallartType;
		}

		public void setWallartType(ArticleCategory mWallartType) {
			this.mWallartType = mWallartType;
		}
	}

	// ---------------------------------------------------
	// CONSTRUCTORS
	// ---------------------------------------------------

	public ViewCreatorWallArt(Context controller, IStringProviderPriceList stringProvider, ArticleProvider articleProvider, ViewCreatorPricelist genericCreator) {
		super();
		mController = controller;
		mArticleProvider = articleProvider;
		mGenericCreator = genericCreator;
		mStringProvider = new StringProviderWallArt(stringProvider);
	}

	// ---------------------------------------------------
	// METHODS
	// ---------------------------------------------------

	@Override
	public View createFormatOrTypeView(final PriceListState state, final OnClickListener continueListener) {
		final List<ArticleCategory> wallartArticleCategories = new ArrayList<>();
		// Candidates come from the state's price list category and are kept only when the article
		// provider has them, in that order; positions in this list drive both click and adapter.
		for (ArticleCategory category : state.getPriceListCategory().getArticleCategories()) {
			if (mArticleProvider.hasCategory(category)) {
				wallartArticleCategories.add(category);
			}
		}

		ListView listView = new ListView(mController);
		listView.setOnItemClickListener((parent, view, position, id) -> {
			ArticleCategory articleCategory = wallartArticleCategories.get(position);
			getWallArtSpecificState(state).setWallartType(articleCategory);
			// The price list then shows the whole chosen category.
			state.setArticleCategoryToShowInPriceList(articleCategory);
			if (continueListener != null) {
				continueListener.onClick(null);
			}
		});
		listView.setAdapter(new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewPriceListEntry entry = mGenericCreator.createGenericListEntry();
				entry.setTitle(getItem(position));
				// The row price is the lowest price over the category's articles after UtilWallArt
				// filters them, so it is computed from live articles each time the row is drawn.
				entry.setPrice(UtilProductInfo.getLowestPrice(UtilWallArt.filterOldPostersIfNewAreAvailable(mArticleProvider, mArticleProvider.getArticles(wallartArticleCategories.get(position))), mArticleProvider, mController, true, false));
				return entry;
			}

			@Override
			public long getItemId(int position) {
				return wallartArticleCategories.get(position).hashCode();
			}

			@Override
			public String getItem(int position) {
				return mStringProvider.getStringForWallArtCategory(wallartArticleCategories.get(position));
			}

			@Override
			public int getCount() {
				return wallartArticleCategories.size();
			}
		});
		return mGenericCreator.createFooterViewForList(listView);
	}

	@Override
	public View createPaperView(final PriceListState state, final OnClickListener continueListener) {
		final WallartSpecificState wallartSpecificState = getWallArtSpecificState(state);
		final ViewPaperResourceProviderPoster paperResourceProvider = new ViewPaperResourceProviderPoster();
		// The paper lookup is keyed on the category stored by the first step.
		final InfoAssistent infoAssistent = new InfoAssistent(wallartSpecificState.getWallartType(), ArticleCategory.Calendar);
		Map<ArticlePaper, Integer> papersMap;
		try {
			papersMap = paperResourceProvider.getMapPapers(mArticleProvider, infoAssistent);
		} catch (RuntimeException e1) {
			Log.e(ViewPaper.class.getSimpleName(),"Could not find papers!", e1);
			// On any runtime failure the error is logged and the caller receives null instead of a
			// view.
			return null;
		}
		final List<AssistentItem> papers = ViewPaper.getPapers(papersMap, mController, mArticleProvider, infoAssistent, paperResourceProvider);

		ListView listView = new ListView(mController);
		listView.setOnItemClickListener((parent, view, position, id) -> {
			AssistentItem item = papers.get(position);
			wallartSpecificState.setPaper(ArticlePaper.fromWdyId(item.getId()));
			// papersMap is assigned once on the success path, so the lambda captures it directly.
			// The entry whose paper has the clicked wdy id sets the article number; with no match
			// the old number stays.
			for (Entry<ArticlePaper, Integer> entry : papersMap.entrySet()) {
                if (entry.getKey().getWdyId().equals(item.getId())) {
                    state.setArticleNrToShowInPriceList(entry.getValue());
                }
            }
			if (continueListener != null) {
				continueListener.onClick(null);
			}
		});
		listView.setAdapter(new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewPriceListEntry entry = mGenericCreator.createGenericListEntry();
				entry.setTitle(getItem(position));
				// Price is the paper item's money with first-level asterisks.
				entry.setPrice(Formatter.formatMoneyOf(mController, papers.get(position).getMoney(), Asterisks.LEVEL_ONE));
				return entry;
			}

			@Override
			public long getItemId(int position) {
				return papers.get(position).getId().hashCode();
			}

			@Override
			public String getItem(int position) {
				// The item id maps back to a paper, then to a string resource, then to text.
				return mController.getString(paperResourceProvider.getStringForPaper(ArticlePaper.fromWdyId(papers.get(position).getId())));
			}

			@Override
			public int getCount() {
				return papers.size();
			}
		});
		return mGenericCreator.createFooterViewForList(listView);
	}

	@Override
	public View createPriceListView(final PriceListState state, final OnClickListener continueListener) {
		return null;
	}

	@Override
	public View createCoverOrSizeView(final PriceListState state, final OnClickListener continueListener) {
		final WallartSpecificState wallArtSpecificState = getWallArtSpecificState(state);
		WallDecoSelection wallDecoSelection = new WallDecoSelection(wallArtSpecificState.getWallartType());
		// The selection is narrowed by paper only when the paper step stored one.
		if (wallArtSpecificState.getPaper() != null) {
			wallDecoSelection.setPaper(wallArtSpecificState.getPaper());
		}
		// Size choices are computed once, when the view is built, from an article provider fetched
		// through the application's resources module rather than from mArticleProvider.
		final SizeChoice[] sizes = new ViewChooseSize(mController, AbsApplicationCewe.getInstance(mController).getCEWEModuleManager().getModule(CWMResources.class).getFactory().getArticleProvider(), wallDecoSelection).getChoices();
		ListView listView = new ListView(mController);
		listView.setOnItemClickListener((parent, view, position, id) -> {
			// Each size carries a sample article whose id becomes the price list's article number;
			// the size text is kept for the next step's title.
			Article article = sizes[position].sampleArticle;
			wallArtSpecificState.setSize(sizes[position].text);
			state.setArticleNrToShowInPriceList(article.getId());
			if (continueListener != null) {
				continueListener.onClick(null);
			}
		});
		listView.setAdapter(new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewPriceListEntry entry = mGenericCreator.createGenericListEntry();
				entry.setTitle(getItem(position));
				// The price text comes ready-made with the size choice.
				entry.setPrice(sizes[position].priceText.toString());
				return entry;
			}

			@Override
			public long getItemId(int position) {
				// Item ids come from the SizeChoice object's own hashCode.
				return sizes[position].hashCode();
			}

			@Override
			public String getItem(int position) {
				return sizes[position].text;
			}

			@Override
			public int getCount() {
				return sizes.length;
			}
		});
		return mGenericCreator.createFooterViewForList(listView);
	}

	@Override
	public String getTitleForState(final PriceListState state) {
		ViewPaperResourceProviderPoster provider = new ViewPaperResourceProviderPoster();
		// Each step is titled by the previous choice: the paper step by the category, the size
		// step by the paper name, the price list step by the size text.
		switch (state.getCurrentState()) {
			case PAPER:
				return mStringProvider.getStringForWallArtCategory(getWallArtSpecificState(state).getWallartType());

			case COVER_OR_SIZE:
				// With no paper chosen, the size step falls back to the category name.
				if (getWallArtSpecificState(state).getPaper() != null) {
					return mStringProvider.getStringResource(provider.getStringForPaper(getWallArtSpecificState(state).getPaper()));
				} else {
					return mStringProvider.getStringForWallArtCategory(getWallArtSpecificState(state).getWallartType());
				}
			case PRICELIST:
				// Returns null when no size has been chosen yet.
				return getWallArtSpecificState(state).getSize();

			default:
				return null;
		}

	}

	// ---------------------------------------------------
	// PRIVATE METHODS
	// ---------------------------------------------------

	private WallartSpecificState getWallArtSpecificState(final PriceListState state) {
		// A missing state, or one stored by another product's creator, is replaced by a fresh
		// wall-art state so the cast below holds; earlier choices are dropped in that case.
		if (!(state.getProductSpecificState() instanceof WallartSpecificState)) {
			state.setProductSpecificState(new WallartSpecificState());
		}
		return (WallartSpecificState) state.getProductSpecificState();
	}

}
