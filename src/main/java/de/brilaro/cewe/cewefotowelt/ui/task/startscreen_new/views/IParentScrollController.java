package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

/**
 * The scrolling container of a start screen page, as seen by the views inside it (e.g. a teaser
 * that scrolls itself out of view when tapped).
 */
public interface IParentScrollController {

	void scrollToPosition(int x, int y, boolean animate);
}
