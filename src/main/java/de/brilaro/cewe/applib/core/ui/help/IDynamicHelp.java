package de.brilaro.cewe.applib.core.ui.help;

import android.view.View;

/**
 * Help shown over a screen in pages; a new help takes over the page of the one it replaces.
 */
public interface IDynamicHelp {
	View getView();

	int getActivePage();

	void setActivePage(int page);
}
