package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

import android.content.Context;
import android.view.View;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.cewefotowelt.service.ServiceStartScreenCategories;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResourcesFactory;

/**
 * What the views of the start screen share: the resources, the start screen's categories and the
 * screen that shows them ({@link Provider}).
 */
public class ViewContext {

    /**
     * The screen hosting the start screen views.
     */
    public interface Provider {
        Context getContext();

        UIController.CWActionbarConfigurator getActionbarConfigurator();

        /**
         * The side menu of the app, with the item leading home if asked for.
         */
        View getStandardSideMenu(boolean showHome);

        /**
         * Replaces the shown content by the given view.
         */
        void switchView(View view);
    }

    private final CWResourcesFactory mResources;
    private final ServiceStartScreenCategories mCategories;
    private final Provider mProvider;

    public ViewContext(CWResourcesFactory resources, ServiceStartScreenCategories categories, Provider provider) {
        mResources = resources;
        mCategories = categories;
        mProvider = provider;
    }

    public Context getContext() {
        return mProvider.getContext();
    }

    public CWResourcesFactory getResources() {
        return mResources;
    }

    public ArticleProvider getArticleProvider() {
        return mResources.getArticleProvider();
    }

    public ServiceStartScreenCategories getCategories() {
        return mCategories;
    }

    public UIController.CWActionbarConfigurator getActionbarConfigurator() {
        return mProvider.getActionbarConfigurator();
    }

    public View getStandardSideMenu(boolean showHome) {
        return mProvider.getStandardSideMenu(showHome);
    }

    public void switchView(View view) {
        mProvider.switchView(view);
    }
}
