package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition;

import de.brilaro.cewe.xtci.model.ProductArticle;

/**
 * A construction manual that takes values from the product data XTCI offers for its article.
 */
public interface RequiresUpdateFromXTCI {

	void updateWith(ProductArticle article);
}
