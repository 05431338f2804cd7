package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition;

import de.brilaro.cewe.xtci.model.Article;

/**
 * A construction manual that takes values from its article once it is read.
 */
public interface RequiresUpdateFromArticle {

	void updateWith(Article article);
}
