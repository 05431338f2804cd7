package de.brilaro.cewe.resources;

import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ConstructionManualsProvider;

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
	 * The data sources the resources are read from.
	 */
	DataSourcePool getVFSPool();
}
