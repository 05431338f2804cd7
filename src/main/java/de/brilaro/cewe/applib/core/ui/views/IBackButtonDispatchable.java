package de.brilaro.cewe.applib.core.ui.views;

/**
 * A view with its own back navigation (e.g. sub views), asked by its screen first.
 */
public interface IBackButtonDispatchable {
	/** @return true if the view handled back */
	boolean dispatchBackButtonClick();

	/** @return what up in the action bar does for the view now, null for the screen's own */
	Runnable getHierarchyUpAction();
}
