package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

import android.view.View;

/**
 * Creates the full page the start screen shows for a (saved) selection.
 */
public interface IViewStartConfigurator {

    View createFullView(ViewContext viewContext, int scrollPos);
}
