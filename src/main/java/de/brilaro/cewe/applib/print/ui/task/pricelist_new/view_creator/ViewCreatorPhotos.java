/*
 * Builds the views for each step of the photo-print price list: a list of product categories, a
 * paper list for standard photo prints, the detail price view, and the step titles. It wraps the
 * given string provider in StringProviderPhotos for product names. The chosen category is kept in
 * a PhotosSpecificState stored on the shared PriceListState, so createFormatOrTypeView must record
 * a category before createPaperView reads it. Article lists come from the print utilities or, for
 * other categories, from the article provider's premium preferences, and categories with no
 * articles are left out.
 */
package de.brilaro.cewe.applib.print.ui.task.pricelist_new.view_creator;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsViewPriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.IViewCreator;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListFootnoteManager;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListState;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewCreatorPricelist;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewPriceListEntry;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.pricelist_detail.ViewPriceListDetails;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.util.UtilPrintTypes;
import de.brilaro.cewe.applib.print.util.printutils.UtilCreativePrintArticles;
import de.brilaro.cewe.applib.print.util.printutils.UtilXtciPrintArticles;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.Forked;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ViewCreatorPhotos implements IViewCreator
{
	private Context mController;
	private AbsViewPriceList.IStringProviderPriceList mStringProvider;
	private ArticleProvider mArticleProvider;
	private ViewCreatorPricelist mGenericCreator;

	public ViewCreatorPhotos( Context controller, AbsViewPriceList.IStringProviderPriceList stringProvider,
	                          ArticleProvider provider, ViewCreatorPricelist genericCreator )
    {
		mController = controller;
		mArticleProvider = provider;
		mGenericCreator = genericCreator;
		// Product names go through the photo-specific wrapper, which forwards all other lookups to
		// the supplied provider.
		mStringProvider = new StringProviderPhotos( controller, stringProvider, provider );
	}

	/**
	 * Instant, standard and creative prints use their own supported-article lists. Any other
	 * category falls back to the provider's preferred articles of premium quality.
	 */
	private List<Integer> getArticlesForProduct( ArticleCategory product )
	{
		switch( product )
		{
			case InstantPrint:
				return UtilPrintTypes.getSupportedDfmPrintArticles( mController );
			case Photoprint:
				return UtilXtciPrintArticles.getSupportedPrintArticles( mController );
			case PrintCreative:
				return UtilCreativePrintArticles.getSupportedPrintArticles( mController );
		}
		return mArticleProvider.getPreferredArticles( ArticleCategory.QualityPremium, product );
	}

	/**
	 * Keeps the state's categories that have at least one article, in their original order.
	 * Positions in the format list index into this result.
	 */
	private List<ArticleCategory> getSupportedProducts( PriceListState state )
	{
		return Collections.filter( Arrays.asList( state.getPriceListCategory().getArticleCategories() ),
		                           o -> !getArticlesForProduct( o ).isEmpty() );

	}

	@Override
	public View createFormatOrTypeView( PriceListState state, View.OnClickListener nextListener )
	{

		final List<ArticleCategory> supportedProducts = getSupportedProducts( state );
		final PhotosSpecificState photosSpecificState = getPhotosSpecificState( state );

		final ListView listView = new ListView( mController );
		// The click position maps directly into supportedProducts because the adapter is built
		// over the same list.
		listView.setOnItemClickListener( ( adapterView, view, i, l ) -> {

			ArticleCategory productCategory = supportedProducts.get( i );

			//Save the chosen Product Category
			state.setArticleCategoryToShowInPriceList( productCategory );

			// The category is also kept in the photo state, because createPaperView decides from
			// it whether to show a paper list.
			photosSpecificState.setArticleCategory( productCategory );

			// The listener is called with a null view, so it must not depend on its argument.
			if( nextListener != null )
				nextListener.onClick( null );
		} );

		// Product names are resolved off the main thread. The adapter is set afterwards on the
		// main thread, so the list shows nothing until then.
		Forked.fork( () -> {
			// Initialize Texts in other Thread
			final ArrayList<String> strings = new ArrayList<>();

			for( ArticleCategory priceListProduct : supportedProducts )
			{
				// Entries are added in list order, so indexOf yields the next position and strings
				// stays parallel to supportedProducts.
				strings.add( supportedProducts.indexOf( priceListProduct ),
				             mStringProvider.getStringForProductCEWE( priceListProduct ) );
			}

			main.runNow( () -> {
				listView.setAdapter( new BaseAdapter()
				{
					@Override
					public int getCount()
					{
						return supportedProducts.size();
					}

					@Override
					public String getItem( int i )
					{
						return strings.get( i );
					}

					@Override
					public long getItemId( int i )
					{
						// Item ids are the category hash codes.
						return supportedProducts.get( i ).hashCode();
					}

					@Override
					public View getView( int i, View view, ViewGroup viewGroup )
					{
						// Each call builds a fresh entry from the generic creator instead of
						// reusing the recycled view argument.
						ViewPriceListEntry entry = mGenericCreator.createGenericListEntry();
						entry.setTitle( getItem( i ) );

						boolean isInstantPrint = supportedProducts.get( i ) == ArticleCategory.InstantPrint;

						boolean showLowestPrice = viewGroup.getContext().getResources()
						                                   .getBoolean( R.bool.startscreen_show_lowest_price_for_prints );

						// The shown price is the lowest over all articles of the category. It is
						// computed with the resource flag and an extra flag that is true only for
						// instant prints.
						entry.setPrice( UtilProductInfo.getLowestPrice( getArticlesForProduct( supportedProducts.get( i ) ),
						                                                mArticleProvider,
						                                                mController,
						                                                showLowestPrice, false, isInstantPrint )
						);

						return entry;
					}
				} );
			} );

		} );

		// The list is returned, wrapped with the generic footer, immediately, before the
		// background task has given it an adapter.
		return mGenericCreator.createFooterViewForList( listView );
	}

	@Override
	public View createCoverOrSizeView( PriceListState state, View.OnClickListener nextListener )
	{
		// Photos have no cover or size step, so null is returned.
		return null;
	}

	@Override
	public View createPaperView( final PriceListState state, View.OnClickListener nextListener )
	{

		// Precondition: a category must already have been stored by the format list, since equals
		// is called on it. Only standard photo prints get a paper list; every other category
		// returns null.
		final PhotosSpecificState photosSpecificState = getPhotosSpecificState( state );
		//TODO macht es Sinn, dass auch nochmal eine Liste angezeigt wird? Ist nicht denselben Artikel in Forma + Type Liste schon greifbar?
		if( photosSpecificState.getArticleCategory().equals( ArticleCategory.Photoprint ) )
		{
			final List<Integer> articlesForProduct = getArticlesForProduct( photosSpecificState.getArticleCategory() );

			ListView listView = new ListView( mController );
			listView.setOnItemClickListener( ( adapterView, view, i, l ) -> {

				// Storing the article number lets the price-list step and its title show that
				// single article.
				int articleId = articlesForProduct.get( i );

				//Save the chosen paper
				state.setArticleNrToShowInPriceList( articleId );

				if( nextListener != null )
					nextListener.onClick( null );
			} );

			listView.setAdapter( new BaseAdapter()
			{

				@Override
				public int getCount()
				{
					return articlesForProduct.size();
				}

				@Override
				public String getItem( int i )
				{
					return mStringProvider.getStringForArticle( articlesForProduct.get( i ) );
				}

				@Override
				public long getItemId( int i )
				{
					return articlesForProduct.get( i ).hashCode();
				}

				@Override
				public View getView( int i, View view, ViewGroup viewGroup )
				{
					ViewPriceListEntry entry = mGenericCreator.createGenericListEntry();
					entry.setTitle( getItem( i ) );

					// Each row prices only its own article by passing a one-element list to the
					// lowest-price lookup.
					List<Integer> singleItem = new ArrayList<>();
					singleItem.add( articlesForProduct.get( i ) );

					boolean showLowestPrice = viewGroup.getContext().getResources()
					                                   .getBoolean( R.bool.startscreen_show_lowest_price_for_prints );

					entry.setPrice( UtilProductInfo.getLowestPrice( singleItem,
					                                                mArticleProvider,
					                                                mController,
					                                                showLowestPrice, false )

					);

					return entry;
				}
			} );
			return mGenericCreator.createFooterViewForList( listView );

		}
		return null;
	}

	@Override
	public View createPriceListView( PriceListState state, View.OnClickListener nextListener )
	{

		// The detail view is built from the article number and categories stored by earlier steps,
		// and initLazy is called before it is returned.
		ViewPriceListDetails priceListDetails = new
				ViewPriceListDetails( mController, state.getArticleNrToShowInPriceList(),
				                      state.getArticleCategoryToShowInPriceList(),
				                      true,
				                      mStringProvider, new PriceListFootnoteManager( mController ) );
		priceListDetails.initLazy();

		return priceListDetails;
	}

	@Override
	public String getTitleForState( PriceListState state )
	{
		// PAPER and PRICELIST titles use the first stored category. PRICELIST prefers the article
		// name when a number other than -1 was saved. Other states have no title.
		switch( state.getCurrentState() )
		{

			case PAPER:
				return mStringProvider.getStringForProductCEWE( state.getArticleCategoryToShowInPriceList()[0] );
			case PRICELIST:
				if( state.getArticleNrToShowInPriceList() != -1 )
					return mStringProvider.getStringForArticle( state.getArticleNrToShowInPriceList() );
				return mStringProvider.getStringForProductCEWE( state.getArticleCategoryToShowInPriceList()[0] );
			default:
				return null;
		}
	}

	private PhotosSpecificState getPhotosSpecificState( PriceListState state )
	{
		// Replaces a missing or foreign product state with a fresh PhotosSpecificState, so later
		// steps get the same instance and see the stored category.
		if( !( state.getProductSpecificState() instanceof PhotosSpecificState ) )
			state.setProductSpecificState( new PhotosSpecificState() );
		return (PhotosSpecificState) state.getProductSpecificState();
	}

	/**
	 * Holds the category chosen in the format step so the paper step can read it.
	 */
	private class PhotosSpecificState implements PriceListState.IProductSpecificState
	{
		private ArticleCategory articleCategory;

		public ArticleCategory getArticleCategory()
		{
			return articleCategory;
		}

		public void setArticleCategory( ArticleCategory articleCategory )
		{
			this.articleCategory = articleCategory;
		}
	}
}
