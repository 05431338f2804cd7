package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch;

import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;

/**
 * Accepts the planes (pages) of the given types (no areas), e.g. for a dragged background or layout.
 */
public class SelectionFilterPlane implements ISelectionFilter
{
	private final PlaneType[] mPlaneTypes;

	public SelectionFilterPlane(PlaneType... planeTypes)
	{
		mPlaneTypes = planeTypes;
	}

	public PlaneType[] getPlaneTypes()
	{
		return mPlaneTypes;
	}

	@Override
	public boolean appliesTo(Area area)
	{
		return false;
	}

	@Override
	public boolean appliesTo(Plane plane)
	{
		for (PlaneType type : mPlaneTypes)
		{
			if (plane.getId() == type)
			{
				return true;
			}
		}
		return false;
	}
}
