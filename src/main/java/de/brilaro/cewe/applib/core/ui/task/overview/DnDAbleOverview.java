/*
 * Declares what a drag-and-drop overview supplies: group lookup and movability per position, its
 * RecyclerView, and saving a group move with a completion callback.
 */
package de.brilaro.cewe.applib.core.ui.task.overview;

import androidx.recyclerview.widget.RecyclerView;

import de.brilaro.cewe.wdyppm.v1.GroupId;

public interface DnDAbleOverview {

	GroupId getGroupForPosition(int position);

	boolean isMoveable(int position);

	RecyclerView getRecyclerView();

	void moveGroups(GroupId from, GroupId to, Runnable afterOrderSavedCallback);
}
