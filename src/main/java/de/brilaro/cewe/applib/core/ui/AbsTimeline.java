package de.brilaro.cewe.applib.core.ui;

/**
 * A screen that is a step of a flow shown as a timeline in the action bar.
 */
public interface AbsTimeline {
	/** @return the index of this screen's step in the timeline */
	int getTimelineProgress();
}
