package de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks;

import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Plane;

/**
 * Which objects of a group a dragged item may go to: while a drag runs, the editor marks the areas
 * or planes the filter accepts.
 */
public interface ISelectionFilter
{
	boolean appliesTo(Area area);

	boolean appliesTo(Plane plane);
}
