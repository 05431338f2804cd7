package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.BackbuttonListener;

/**
 * Action bar setups of the start screen pages.
 */
public class UtilActionbar {

    /**
     * The main start page: the app's name and, if asked for, the side menu.
     */
    public static void setMain(ViewContext viewContext, boolean withSideMenu) {
        UIController.CWActionbarConfigurator configurator = viewContext.getActionbarConfigurator();
        configurator.clear();
        configurator.setTitle(R.string.app_name);
        if (withSideMenu) {
            // on the main page the side menu needs no item leading home
            configurator.enableSideMenu(viewContext.getStandardSideMenu(false));
        }
        configurator.apply();
    }

    /**
     * A page of a selection state: its action bar title and the up action going back.
     */
    public static void configureWithState(ViewContext viewContext, ISelectionState state, BackbuttonListener onBack) {
        configureWithTitle(viewContext, false, state.getActionBarTitle(viewContext), null, onBack);
    }

    /**
     * @param withSideMenu whether the side menu (with the item leading home) is offered too
     * @param configure    further setup (e.g. a next action), run before the configuration is applied; may be null
     * @param onBack       the up action; may be null for none
     */
    public static void configureWithTitle(ViewContext viewContext, boolean withSideMenu, String title, Runnable configure, BackbuttonListener onBack) {
        UIController.CWActionbarConfigurator configurator = viewContext.getActionbarConfigurator();
        configurator.clear();
        if (onBack != null) {
            configurator.setHierarchyUpAction(item -> onBack.onClickBackButton());
        }
        configurator.setTitle(title);
        if (withSideMenu) {
            configurator.enableSideMenu(viewContext.getStandardSideMenu(true));
        }
        if (configure != null) {
            configure.run();
        }
        configurator.apply();
    }
}
