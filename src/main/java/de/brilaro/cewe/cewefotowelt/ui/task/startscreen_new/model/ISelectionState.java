package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

import android.view.View;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;

import java.util.List;

/**
 * One step of the product selection on the start screen: the choices offered on its page, the
 * tile that leads to it and the steps before and after it. States are values: navigation returns
 * copies.
 */
public interface ISelectionState extends IViewStartConfigurator, Cloneable {

    Product getProduct();

    /**
     * @return the state one step further, or null if this is the last step
     */
    ISelectionState nextChoice();

    /**
     * @return the state one step back, or null if this is the first step
     */
    ISelectionState prevChoice();

    ISelectionState clone();

    /**
     * @return the states offered as tiles on the page of this state
     */
    List<ISelectionState> getChoices(ViewContext viewContext);

    String getActionBarTitle(ViewContext viewContext);

    String getPageTitle(ViewContext viewContext);

    /**
     * @return the tile that leads to this state, or null
     */
    View createTileView(ViewContext viewContext, ViewSelStateChoicePage.ListenerSwitchToNextState listenerSwitchToNextState);

    /**
     * @return the teaser shown above the tiles, or null
     */
    View createTeaser(ViewContext viewContext, IParentScrollController parentScrollController);

    /**
     * @return the footer shown below the tiles, or null
     */
    View createFooter(ViewContext viewContext);

    /**
     * @return the price disclaimer of the page, or null for none
     */
    DisclaimerConfig getDisclaimerConfig(ViewContext viewContext);
}
