/*
 * Builds the photobook steps of a price list flow: a list of book types, then papers for the
 * chosen type, then covers for that type and paper. Each step returns a ListView wrapped by the
 * generic creator's footer view. Each row click stores the choice in a PhotobookSpecificState kept
 * on the shared PriceListState, tells that state what the price list should show, then calls the
 * continue listener. The steps must run in that order: the paper view reads the stored book type,
 * and the cover view reads both book type and paper. getTitleForState reads the same stored
 * choices back to title the current step.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.view_creator;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.task.assistent.AbsUISAssistent.AssistentItem;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsViewPriceList.IStringProviderPriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.IViewCreator;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListState;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListState.IProductSpecificState;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewCreatorPricelist;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewPriceListEntry;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar.ViewPaper;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook.ViewCoverResourceProviderPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook.ViewPaperResourceProviderPhotobook;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleCover;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class ViewCreatorPhotobook implements IViewCreator {

	// ---------------------------------------------------
	// INSTANCE VARIABLES
	// ---------------------------------------------------

	private Context mController;

	/**
	 * Source of categories, articles and prices; asked which book types are offered and handed to
	 * the paper and cover providers for their lookups.
	 */
	private ArticleProvider mArticleProvider;

	/**
	 * Shared factory for the row views and for the footer wrapper that every create method
	 * returns.
	 */
	private ViewCreatorPricelist mGenericCreator;

	/**
	 * Wraps the string provider given to the constructor, adding book-type names and price
	 * strings; only this wrapper is kept.
	 */
	private StringProviderBook mStringProvider;

	/**
	 * Holds the three photobook choices across steps as the product-specific part of
	 * PriceListState. Each field stays null until the click handler of its step sets it.
	 */
	private class PhotobookSpecificState implements IProductSpecificState {
		private BookType mBookType;
		private ArticlePaper mPaper;
		private ArticleCover mCover;

		public BookType getBookType() {
			return mBookType;
		}

		public void setBookType(BookType bookType) {
			mBookType = bookType;
		}

		public ArticlePaper getPaper() {
			return mPaper;
		}

		public void setPaper(ArticlePaper paper) {
			mPaper = paper;
		}

		public ArticleCover getCover() {
			return mCover;
		}

		public void setCover(ArticleCover cover) {
			mCover = cover;
		}

	}

	// ---------------------------------------------------
	// CONSTRUCTORS
	// ---------------------------------------------------

	public ViewCreatorPhotobook(Context controller, IStringProviderPriceList stringProvider, ArticleProvider articleProvider, ViewCreatorPricelist genericCreator) {
		super();
		mController = controller;
		mArticleProvider = articleProvider;
		mGenericCreator = genericCreator;
		mStringProvider = new StringProviderBook(stringProvider);
	}

	// ---------------------------------------------------
	// METHODS
	// ---------------------------------------------------

	@Override
	public String getTitleForState(final PriceListState state) {
		ViewPaperResourceProviderPhotobook provider = new ViewPaperResourceProviderPhotobook();
		ViewCoverResourceProviderPhotobook coverProvider = new ViewCoverResourceProviderPhotobook();
		// Each step is titled by the choice made in the step before it: the paper step shows the
		// book type, the cover step the paper name, and the price list step the cover name.
		switch (state.getCurrentState()) {
			case PAPER:
				return mStringProvider.getStringForBookType(getPhotobookSpecificState(state).getBookType());

			case COVER_OR_SIZE:
				return mStringProvider.getStringResource(provider.getStringForPaper(getPhotobookSpecificState(state).getPaper()));

			case PRICELIST:
				return mStringProvider.getStringResource(coverProvider.getStringForCover(getPhotobookSpecificState(state).getCover()));

			default:
				return null;
		}

	}

	@Override
	public View createFormatOrTypeView(final PriceListState state, final OnClickListener continueListener) {
		// Only book types whose category the article provider carries are listed, in enum
		// declaration order; the click handler and the adapter both index this one list by
		// position.
		final List<BookType> bookTypeList = new ArrayList<>();
		for (BookType type : BookType.values()) {
			if (mArticleProvider.hasCategory(type.getArticleCategory())) {
				bookTypeList.add(type);
			}
		}

		ListView listView = new ListView(mController);
		listView.setOnItemClickListener((parent, view, position, id) -> {
			BookType bookType = bookTypeList.get(position);
			getPhotobookSpecificState(state).setBookType(bookType);
			// For a book type the price list shows the whole category, not a single article.
			state.setArticleCategoryToShowInPriceList(bookType.getArticleCategory());
			// With a null listener the choice is stored but the flow does not advance.
			if (continueListener != null) {
				continueListener.onClick(null);
			}
		});
		listView.setAdapter(new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewPriceListEntry entry = mGenericCreator.createGenericListEntry();
				entry.setTitle(getItem(position));
				// The row price comes from the enum's fixed article id rather than from the
				// category's articles; the flag is passed through to the string provider.
				entry.setPrice(mStringProvider.getPriceString(bookTypeList.get(position).getArticleId(), true));
				return entry;
			}

			@Override
			public long getItemId(int position) {
				// Item ids are the enum constant's identity hash, so they hold only within one run
				// of the process.
				return bookTypeList.get(position).hashCode();
			}

			@Override
			public String getItem(int position) {
				return mStringProvider.getStringForBookType(bookTypeList.get(position));
			}

			@Override
			public int getCount() {
				return bookTypeList.size();
			}
		});
		return mGenericCreator.createFooterViewForList(listView);
	}

	@Override
	public View createPaperView(final PriceListState state, final OnClickListener continueListener) {
		final PhotobookSpecificState photobookSpecificState = getPhotobookSpecificState(state);
		final ViewPaperResourceProviderPhotobook paperResourceProvider = new ViewPaperResourceProviderPhotobook();
		// Precondition: a book type must already be stored by the type step, because getBookType()
		// returns null until then and the next call would throw.
		final InfoAssistent infoAssistent = new InfoAssistent(photobookSpecificState.getBookType().getArticleCategory(), ArticleCategory.Photobook);
		Map<ArticlePaper, Integer> papersMap;
		try {
			papersMap = paperResourceProvider.getMapPapers(mArticleProvider, infoAssistent);
		} catch (EntityNotFoundException e1) {
			Log.e(ViewPaper.class.getSimpleName(),"Could not find papers!", e1);
			papersMap = new HashMap<>();
		}
		// Turns the paper-to-article map into display items carrying an id and a price; list
		// positions index this list.
		final List<AssistentItem> papers = ViewPaper.getPapers(papersMap, mController, mArticleProvider, infoAssistent, paperResourceProvider);

		ListView listView = new ListView(mController);
		// The lambda can only capture an effectively final variable, and papersMap is reassigned
		// in the catch block, hence this copy.
		final Map<ArticlePaper, Integer> finalPapersMap = papersMap;
		listView.setOnItemClickListener((parent, view, position, id) -> {
			AssistentItem item = papers.get(position);
			// A paper item's id is the paper's wdy id, decoded back into an ArticlePaper here.
			photobookSpecificState.setPaper(ArticlePaper.fromWdyId(item.getId()));
			// Every entry is scanned; the one whose paper has the clicked wdy id supplies the
			// article number. If none match, the previous article number stays.
			for (Entry<ArticlePaper, Integer> entry : finalPapersMap.entrySet()) {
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
				// Price is the item's money formatted with first-level asterisks.
				entry.setPrice(Formatter.formatMoneyOf(mController, papers.get(position).getMoney(), Asterisks.LEVEL_ONE));
				return entry;
			}

			@Override
			public long getItemId(int position) {
				return papers.get(position).getId().hashCode();
			}

			@Override
			public String getItem(int position) {
				// The title maps the item id back to a paper, then to a string resource id, then
				// to text through the context.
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
		final PhotobookSpecificState photobookSpecificState = getPhotobookSpecificState(state);
		final InfoAssistent infoAssistent = new InfoAssistent(photobookSpecificState.getBookType().getArticleCategory(), ArticleCategory.Photobook);
		// Covers are narrowed by the paper chosen in the previous step as well as by the book
		// type.
		infoAssistent.setPaper(photobookSpecificState.getPaper());
		final ViewCoverResourceProviderPhotobook coverResourceProviderPhotobook = new ViewCoverResourceProviderPhotobook();
		final List<AssistentItem> covers = coverResourceProviderPhotobook.getCovers(mController, mArticleProvider, infoAssistent);

		ListView listView = new ListView(mController);
		listView.setOnItemClickListener((parent, view, position, id) -> {
			ArticleCover articleCover = ArticleCover.fromString(covers.get(position).getId());
			// The cover goes onto the same infoAssistent before findArticleId, so the article
			// lookup uses book type, paper and cover together; a later click overwrites it.
			infoAssistent.setCover(articleCover);
			photobookSpecificState.setCover(articleCover);
			state.setArticleNrToShowInPriceList(coverResourceProviderPhotobook.findArticleId(mArticleProvider, infoAssistent));
			if (continueListener != null) {
				continueListener.onClick(null);
			}
		});
		listView.setAdapter(new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewPriceListEntry entry = mGenericCreator.createGenericListEntry();
				entry.setTitle(getItem(position));
				entry.setPrice(Formatter.formatMoneyOf(mController, covers.get(position).getMoney(), Asterisks.LEVEL_ONE));
				return entry;
			}

			@Override
			public long getItemId(int position) {
				return covers.get(position).getId().hashCode();
			}

			@Override
			public String getItem(int position) {
				return mController.getResources().getString(coverResourceProviderPhotobook.getStringForCover(ArticleCover.fromString(covers.get(position).getId())));
			}

			@Override
			public int getCount() {
				return covers.size();
			}
		});
		return mGenericCreator.createFooterViewForList(listView);
	}

	// ---------------------------------------------------
	// PRIVATE METHODS
	// ---------------------------------------------------

	private PhotobookSpecificState getPhotobookSpecificState(final PriceListState state) {
		// A missing state, or one of another product's type, is replaced by a fresh photobook
		// state, so the cast below holds; any earlier product state is dropped when that happens.
		if (!(state.getProductSpecificState() instanceof PhotobookSpecificState)) {
			state.setProductSpecificState(new PhotobookSpecificState());
		}
		return (PhotobookSpecificState) state.getProductSpecificState();
	}

	// ---------------------------------------------------
	// INNER CLASSES
	// ---------------------------------------------------

	public enum BookType {
		/**
		 * Each book type pairs a fixed article id, used only for the price in the type list, with
		 * the category that decides whether the type is offered and what the price list shows.
		 */
		MINI(8581, ArticleCategory.A6Across), PANORAMA_COMPACT(8075, ArticleCategory.A5Across), SQUARE(9231, ArticleCategory.A4Quadratic), LARGE(9206, ArticleCategory.A4), PANORAMA_LARGE(8579, ArticleCategory.A4Across), XL(9264, ArticleCategory.XlQuadratic);

		private int mArticleId;
		private ArticleCategory mArticleCategory;

		private BookType(final int articleId, final ArticleCategory articleCategory) {
			mArticleId = articleId;
			mArticleCategory = articleCategory;
		}

		public int getArticleId() {
			return mArticleId;
		}

		public ArticleCategory getArticleCategory() {
			return mArticleCategory;
		}
	}

}
