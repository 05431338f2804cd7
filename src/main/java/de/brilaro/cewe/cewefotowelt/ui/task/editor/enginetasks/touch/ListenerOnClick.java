package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.touch;

import de.brilaro.cewe.wdyppm.v1.GroupId;

/**
 * A click on one of the page buttons the touch engine draws (add, remove, copy a page).
 */
public interface ListenerOnClick {

	/**
	 * @param groupId the group shown when the button was clicked
	 */
	void onClick(GroupId groupId);
}
