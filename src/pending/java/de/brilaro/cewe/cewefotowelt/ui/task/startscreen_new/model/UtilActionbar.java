package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.BackbuttonListener;

/**
 * Action bar setups of the start screen pages.
 */
public class UtilActionbar {

    /**
     * The main start page: the app's name and, if asked for, the cart.
     */
    public static void setMain(ViewContext viewContext, boolean showCart) {
        UIController.CWActionbarConfigurator configurator = viewContext.getActionbarConfigurator();
        configurator.clear();
        configurator.setTitle(R.string.app_name);
        if (showCart) {
            showCart(viewContext, configurator);
        }
        configurator.apply();
    }

    /**
     * A page of a selection state: its action bar title and the up action going back.
     */
    public static void configureWithState(ViewContext viewContext, ISelectionState state, BackbuttonListener onBack) {
        configureWithTitle(viewContext, true, state.getActionBarTitle(viewContext), null, onBack);
    }

    /**
     * @param configure further setup (e.g. a next action), run before the configuration is applied; may be null
     * @param onBack    the up action; may be null for none
     */
    public static void configureWithTitle(ViewContext viewContext, boolean showCart, String title, Runnable configure, BackbuttonListener onBack) {
        UIController.CWActionbarConfigurator configurator = viewContext.getActionbarConfigurator();
        configurator.clear();
        if (onBack != null) {
            configurator.setHierarchyUpAction(item -> onBack.onClickBackButton());
        }
        configurator.setTitle(title);
        if (showCart) {
            showCart(viewContext, configurator);
        }
        if (configure != null) {
            configure.run();
        }
        configurator.apply();
    }

    private static void showCart(ViewContext viewContext, UIController.CWActionbarConfigurator configurator) {
        UIController controller = UIController.getInstance(viewContext.getContext());
        configurator.showShoppingcartIfNeeded(() -> UIStates.setGoingForward(controller, () -> new UIS_Shoppingcart(controller)));
    }
}
