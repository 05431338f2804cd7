package de.brilaro.cewe.cewefotowelt.service;

import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The products the start screen offers, in the order of their tiles: those whose article category
 * the resources hold. The activity provides it once the XTCI data of the resources is updated, so
 * deactivated articles are gone by then.
 */
public class ServiceStartScreenCategories {

    private final List<Product> mProducts;

    public ServiceStartScreenCategories(UIController controller) {
        ArticleProvider articles = controller.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider();
        List<Product> products = new ArrayList<>();
        for (Product product : Product.values()) {
            ArticleCategory category = product.getArticleCategory();
            if (category == null || articles.hasCategory(category)) {
                products.add(product);
            }
        }
        mProducts = Collections.unmodifiableList(products);
    }

    public List<Product> getProducts() {
        return mProducts;
    }
}
