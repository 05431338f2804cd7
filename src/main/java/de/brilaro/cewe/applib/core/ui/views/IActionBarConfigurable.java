package de.brilaro.cewe.applib.core.ui.views;

/**
 * A view that sets the action bar for itself while it shows, with an action mode of its own
 * (e.g. selecting items).
 */
public interface IActionBarConfigurable {
	void enterActionMode();

	void exitActionMode();
}
