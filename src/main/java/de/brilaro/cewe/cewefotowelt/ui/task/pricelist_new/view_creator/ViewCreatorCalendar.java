/*
 * Drives the calendar branch of the price list through three list screens whose picks build on
 * each other. The type screen lists the calendar types that have articles, the paper screen lists
 * the prints available for the chosen type, and the size screen lists the sizes for the type and,
 * if one was chosen, the print. Each pick is stored in a CalendarSpecificState held by the
 * PriceListState, so the type must be picked before the paper or size screen or their titles are
 * built. The size pick sets the article shown in the price list. createList builds every screen.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.view_creator;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsViewPriceList.IStringProviderPriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.IViewCreator;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListState;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListState.IProductSpecificState;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewCreatorPricelist;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewPriceListEntry;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;

import java.util.ArrayList;
import java.util.List;

import std.Function;
import std.Procedure;

/**
 * Builds the calendar screens of the price list: type (wall, table, advent), then the print
 * (paper), then the size. The choices are kept in a CalendarSpecificState attached to the
 * PriceListState.
 */
public class ViewCreatorCalendar implements IViewCreator {

	/**
	 * The print types of calendars, in the order they are offered.
	 */
	static final ArticleCategory[] PAPERS = {ArticleCategory.NormalPrint, ArticleCategory.MatPrint, ArticleCategory.GlossyPrint, ArticleCategory.FotoPaperPrint};

	/**
	 * A Context; it builds each ListView and is passed to the price lookups.
	 */
	private Context mController;

	private ArticleProvider mArticleProvider;

	/**
	 * Supplies the list entry views and wraps each list in its footer view.
	 */
	private ViewCreatorPricelist mGenericCreator;

	private StringProviderCalendar mStringProvider;

	/**
	 * Holds the picks of the three screens; each field stays null until its screen records a
	 * choice.
	 */
	private class CalendarSpecificState implements IProductSpecificState {
		private CalendarType mType;
		private ArticleCategory mPaper;
		private CalendarSize mSize;
	}

	public ViewCreatorCalendar(Context controller, IStringProviderPriceList stringProvider, ArticleProvider articleProvider, ViewCreatorPricelist genericCreator) {
		super();
		mController = controller;
		mArticleProvider = articleProvider;
		mGenericCreator = genericCreator;
		// Category names are looked up through a StringProviderCalendar wrapped around the given
		// provider.
		mStringProvider = new StringProviderCalendar(stringProvider);
	}

	@Override
	public View createFormatOrTypeView(final PriceListState state, final OnClickListener continueListener) {
		final List<CalendarType> types = new ArrayList<>();
		// Types are offered in enum declaration order, skipping any whose category the provider
		// lacks.
		for (CalendarType type : CalendarType.values()) {
			if (mArticleProvider.hasCategory(type.getArticleCategory())) {
				types.add(type);
			}
		}
		return createList(types, type -> mStringProvider.getStringForArticleCategory(type.getArticleCategory()),
				type -> mArticleProvider.getArticles(type.getArticleCategory()), type -> {
					getCalendarSpecificState(state).mType = type;
					// Besides storing the type, the pick sets the category the price list shows.
					state.setArticleCategoryToShowInPriceList(type.getArticleCategory());
				}, continueListener);
	}

	@Override
	public View createPaperView(final PriceListState state, final OnClickListener continueListener) {
		final CalendarSpecificState calendarState = getCalendarSpecificState(state);
		final List<ArticleCategory> papers = new ArrayList<>();
		// A print is kept only if the chosen type has articles in it. If only MatPrint and
		// GlossyPrint exist for the type, two rows appear, in PAPERS order.
		for (ArticleCategory paper : PAPERS) {
			// Reads mType, so the type screen must have recorded a pick first, or this throws a
			// NullPointerException.
			if (!mArticleProvider.getArticlesByCategories(calendarState.mType.getArticleCategory(), paper).isEmpty()) {
				papers.add(paper);
			}
		}
		return createList(papers, mStringProvider::getStringForArticleCategory,
				paper -> mArticleProvider.getArticlesByCategories(calendarState.mType.getArticleCategory(), paper),
				paper -> calendarState.mPaper = paper, continueListener);
	}

	@Override
	public View createPriceListView(final PriceListState state, final OnClickListener continueListener) {
		// This creator supplies no price list view and returns null.
		return null;
	}

	@Override
	public View createCoverOrSizeView(final PriceListState state, final OnClickListener continueListener) {
		final CalendarSpecificState calendarState = getCalendarSpecificState(state);
		final List<CalendarSize> sizes = new ArrayList<>();
		for (CalendarSize size : CalendarSize.values()) {
			// A size is listed only when getArticles finds articles for it, so the articles.get(0)
			// fallback below has an entry to take.
			if (!getArticles(calendarState, size).isEmpty()) {
				sizes.add(size);
			}
		}
		return createList(sizes, size -> mStringProvider.getStringForArticleCategory(size.getArticleCategory()),
				size -> getArticles(calendarState, size), size -> {
					calendarState.mSize = size;
					// the cheapest article of the chosen type, print and size is shown in the price list
					List<Integer> articles = getArticles(calendarState, size);
					kotlin.Pair<String, de.brilaro.cewe.xtci.model.Article> lowest = UtilProductInfo.getLowestPriceWithArticle(articles, mArticleProvider, mController);
					// If no lowest-price article comes back, the first article matching type,
					// print and size is shown instead.
					state.setArticleNrToShowInPriceList(lowest.getSecond() != null ? lowest.getSecond().getId() : articles.get(0));
				}, continueListener);
	}

	@Override
	public String getTitleForState(final PriceListState state) {
		CalendarSpecificState calendarState = getCalendarSpecificState(state);
		// Each title names an earlier pick: the paper screen shows the type and the price list
		// shows the size; other states get null.
		switch (state.getCurrentState()) {
			case PAPER:
				return mStringProvider.getStringForArticleCategory(calendarState.mType.getArticleCategory());
			case COVER_OR_SIZE:
				// without a chosen print the size screen is titled with the type
				if (calendarState.mPaper != null) {
					return mStringProvider.getStringForArticleCategory(calendarState.mPaper);
				} else {
					return mStringProvider.getStringForArticleCategory(calendarState.mType.getArticleCategory());
				}
			case PRICELIST:
				return calendarState.mSize == null ? null : mStringProvider.getStringForArticleCategory(calendarState.mSize.getArticleCategory());
			default:
				return null;
		}
	}

	private List<Integer> getArticles(CalendarSpecificState calendarState, CalendarSize size) {
		// With a print chosen, articles must match type, print and size; without one, they must
		// match only type and size.
		if (calendarState.mPaper != null) {
			return mArticleProvider.getArticlesByCategories(calendarState.mType.getArticleCategory(), calendarState.mPaper, size.getArticleCategory());
		}
		return mArticleProvider.getArticlesByCategories(calendarState.mType.getArticleCategory(), size.getArticleCategory());
	}

	/**
	 * A list of the items, each with its lowest price; a click records the choice and continues.
	 */
	private <T> View createList(final List<T> items, final Function<String, T> text, final Function<List<Integer>, T> articles, final Procedure<T> choice, final OnClickListener continueListener) {
		// The click position indexes the same items list the adapter shows, so the recorded pick
		// always matches the clicked row.
		ListView listView = new ListView(mController);
		listView.setOnItemClickListener((parent, view, position, id) -> {
			choice.apply(items.get(position));
			if (continueListener != null) {
				// continueListener may be null; when present it is called with a null view after
				// the choice is stored, so the next screen sees the pick.
				continueListener.onClick(null);
			}
		});
		listView.setAdapter(new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewPriceListEntry entry = mGenericCreator.createGenericListEntry();
				entry.setTitle(getItem(position));
				// Each row shows the lowest price across that item's articles, looked up again
				// each time the row is built.
				entry.setPrice(UtilProductInfo.getLowestPrice(articles.apply(items.get(position)), mArticleProvider, mController, true, false));
				return entry;
			}

			@Override
			public long getItemId(int position) {
				// The item's hashCode serves as the row id.
				return items.get(position).hashCode();
			}

			@Override
			public String getItem(int position) {
				return text.apply(items.get(position));
			}

			@Override
			public int getCount() {
				return items.size();
			}
		});
		// The list is returned inside the generic footer view, not on its own.
		return mGenericCreator.createFooterViewForList(listView);
	}

	private CalendarSpecificState getCalendarSpecificState(final PriceListState state) {
		// A state left by another product is replaced by a fresh one.
		if (!(state.getProductSpecificState() instanceof CalendarSpecificState)) {
			state.setProductSpecificState(new CalendarSpecificState());
		}
		// The cast holds because the check above has ensured a CalendarSpecificState.
		return (CalendarSpecificState) state.getProductSpecificState();
	}

	public enum CalendarType {
		/**
		 * Each type is tied to the article category its articles are looked up and titled by.
		 */
		WallCalendar(ArticleCategory.WallCalendar), TableCalendar(ArticleCategory.TableCalendar), AdventCalendar(ArticleCategory.AdventCalendar);

		private final ArticleCategory mArticleCategory;

		CalendarType(ArticleCategory articleCategory) {
			mArticleCategory = articleCategory;
		}

		public ArticleCategory getArticleCategory() {
			return mArticleCategory;
		}
	}

	public enum CalendarSize {
		/**
		 * The size screen offers sizes in this declaration order; each is tied to the category its
		 * articles are filtered and titled by.
		 */
		Size14x14(ArticleCategory.Size14x14), Size21x21(ArticleCategory.Size21x21), Size30x30(ArticleCategory.Size30x30),
		Size45x45(ArticleCategory.Size45x45), SizeA4(ArticleCategory.SizeA4), SizeA3(ArticleCategory.SizeA3);

		private final ArticleCategory mArticleCategory;

		CalendarSize(ArticleCategory articleCategory) {
			mArticleCategory = articleCategory;
		}

		public ArticleCategory getArticleCategory() {
			return mArticleCategory;
		}
	}
}
