package de.brilaro.cewe.resources;

import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressLayoutProvider;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ConstructionManualsProvider;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;

import std.datasource.DataSource;
import std.datasource.DataSourcePool;

/**
 * The app's product resources: the articles of the resource database and the downloadable
 * content.
 */
public interface CWResources {

	ArticleProvider getArticleProvider();

	DLCManager getDlcManager();

	/**
	 * How each article's product is built (its pages, planes and print densities).
	 */
	ConstructionManualsProvider getConstructionManualsProvider();

	/**
	 * The resource store ("cw"): downloaded content and the files shipped with the database.
	 */
	DataSource getResources();

	KeyaccountGroupProvider getKeyaccountGroupProvider();

	/**
	 * The address forms per country and keyaccount.
	 */
	AddressLayoutProvider getAddressLayoutProvider();

	/**
	 * The partner the app is set up for.
	 */
	ServiceProvider getServiceProvider();

	TranslationProvider getTranslationProvider();

	/**
	 * The data sources the resources are read from.
	 */
	DataSourcePool getVFSPool();
}
