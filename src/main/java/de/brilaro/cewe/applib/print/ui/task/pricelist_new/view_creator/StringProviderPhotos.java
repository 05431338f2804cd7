/*
 * Supplies price-list strings for photo products by wrapping another string provider. Every method
 * except the ArticleCategory overload of getStringForProductCEWE forwards unchanged to the
 * delegate. That overload returns print-specific names for three categories and an empty string
 * for the rest.
 */
package de.brilaro.cewe.applib.print.ui.task.pricelist_new.view_creator;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsViewPriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.utils.UtilGlossMat;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.util.printutils.UtilCreativePrintArticles;
import de.brilaro.cewe.applib.print.util.printutils.UtilXtciPrintArticles;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;

public class StringProviderPhotos implements AbsViewPriceList.IStringProviderPriceList
{

    private AbsViewPriceList.IStringProviderPriceList mDelegate;
    private Context mContext;
    private ArticleProvider mArticleProvider;

    public StringProviderPhotos( Context ctx, AbsViewPriceList.IStringProviderPriceList delegate, ArticleProvider articleProvider )
    {
        mContext = ctx;
        mDelegate = delegate;
        mArticleProvider = articleProvider;

    }

    @Override
    public String getStringForProductCEWE( PriceListCategories product )
    {
        // The PriceListCategories overload is not specialised and goes straight to the delegate.
        return mDelegate.getStringForProductCEWE( product );
    }

    @Override
    public String getStringForProductCEWE( ArticleCategory product )
    {
		// PrintCreative and Photoprint names come from the print article utilities. Photoprint
		// reports the premium photo group name instead when premium matte photos are available.
		// InstantPrint is looked up through getStringResource and so still through the delegate.
		switch( product )
		{


			case PrintCreative:
				return UtilCreativePrintArticles.getPhotoprintProductName( mContext );
			case Photoprint:
				if( UtilGlossMat.hasPremiumPhotosMat( mContext ) )
				{
					return mContext.getString( R.string.productgroup_premiumphoto );
				}
				return UtilXtciPrintArticles.getPhotoprintProductName( mContext );
			case InstantPrint:
				return getStringResource( R.string.st_tile_title_instantprint );

		}
        // Categories not handled above get an empty string rather than the delegate's answer.
        return "";
    }

    @Override
    public String getPriceString( int articleNr, boolean showMinimumDigitalDiscount )
    {
        return mDelegate.getPriceString( articleNr, showMinimumDigitalDiscount );
    }

    @Override
    public String getPriceString( ArticleCategory... products )
    {
        return mDelegate.getPriceString( products );
    }

    @Override
    public String getStringResource( int stringResource )
    {
        // The delegate resolves string resources, so the InstantPrint title above also depends on
        // it.
        return mDelegate.getStringResource( stringResource );
    }

    @Override
    public String getStringForArticle( int articleNumber )
    {
        return mDelegate.getStringForArticle( articleNumber );
    }
}
