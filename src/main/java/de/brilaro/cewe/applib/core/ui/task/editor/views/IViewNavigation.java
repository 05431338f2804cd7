package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.view.View;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IGroupPreviewEngine;
import de.brilaro.cewe.wdyppm.v1.GroupId;

/**
 * The editor's page navigation (buttons and page dots, or the storyboard): shows the current
 * group and tells its listener where the user wants to go.
 */
public interface IViewNavigation {

	interface ListenerNavBar {
		void onPrev();

		void onNext();

		/** @return true if there was a next subgroup to switch to */
		boolean trySwitchToNextSubgroup(boolean clampToAreaBounds, boolean zoomToMax);

		/** @return true if there was a previous subgroup to switch to */
		boolean trySwitchToPrevSubgroup(boolean clampToAreaBounds, boolean zoomToMax);

		void switchToMainSubgroup(boolean immediately);

		void onGroupIndexChange(GroupId groupId);

		/** groupId moves to the place of groupToGetTheseTags */
		void onSwapGroup(GroupId groupId, GroupId groupToGetTheseTags);

		void onRemoveGroup(GroupId groupId);
	}

	void setListener(ListenerNavBar listener);

	void setOnTouchListener(View.OnTouchListener listener);

	/** @return where the group's element shows in this view, null if it shows none */
	RectF getViewRectOfNavElement(GroupId grpId);

	void onGroupAdded(GroupId grpId);

	void onGroupRemoved(GroupId grpId);

	void setGroupId(GroupId grpId);

	void updateAllGroupStates();

	void setPreviewEngine(IGroupPreviewEngine engine);

	/** @return the height that always covers the editor below it */
	int getSolidHeight();

	void disableDnDMode();

	void enableDnDMode();

	void setVisibility(int visibility);

	void setStartOfViewTools(int startY);

	boolean isVisible();

	void show();

	void hide();

	View getView();

	boolean getRespectInLayout();

	void setRespectInLayout(boolean respectInLayout);

	void setPageDotsVisible(boolean visible);

	void destroy();
}
