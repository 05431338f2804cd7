package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

/**
 * A start screen view that handles the back button itself.
 */
public interface BackbuttonListener {

    /**
     * @return true if the back press was consumed
     */
    boolean onClickBackButton();
}
