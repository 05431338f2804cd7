package de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks;

import com.brilaro.wdg.IBitmap;

import de.brilaro.cewe.wdyppm.v1.GroupId;

/**
 * Small previews of the groups (pages) of a project, e.g. for the page navigation. A preview is
 * made when first asked for and kept until its group is invalidated.
 */
public interface IGroupPreviewEngine
{
	/**
	 * The preview of the group, made now if there is none; null when it cannot be made.
	 */
	IBitmap getGroupPreview(GroupId groupId);

	/**
	 * Drops the preview of the group, it is made again when next asked for.
	 */
	void invalidateGroupPreview(GroupId groupId);

	void destroy();
}
