/*
 * Decides which areas a dragged item may land on, and never accepts a plane. appliesTo(Area)
 * rejects blocked ids first, then empty placeholders if they are disallowed, and only then checks
 * the type list. So a blocked id loses even when its type matches.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch;

import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Plane;

import java.util.HashSet;
import java.util.Set;

/**
 * Accepts the areas of the given types (no planes), except blocked ones (e.g. the area a swap drag
 * started at) and, unless allowed, empty placeholders.
 */
public class SelectionFilterArea implements ISelectionFilter
{
	private final AreaType[] mAreaTypes;
	private final Set<String> mBlockedIds = new HashSet<>();
	/**
	 * Starts true, so empty placeholders are accepted until the setter turns this off.
	 */
	private boolean mEmptyPlaceholderAllowed = true;

	public SelectionFilterArea(AreaType... areaTypes)
	{
		mAreaTypes = areaTypes;
	}

	public AreaType[] getAreaTypes()
	{
		return mAreaTypes;
	}

	/**
	 * Returns this so it can be chained onto the constructor.
	 */
	public SelectionFilterArea setIsEmptyPlaceholderAllowed(boolean allowed)
	{
		mEmptyPlaceholderAllowed = allowed;
		return this;
	}

	/**
	 * No method of the class removes an id, so a block lasts as long as the filter.
	 */
	public void blockId(String areaId)
	{
		mBlockedIds.add(areaId);
	}

	public boolean isIdBlocked(String areaId)
	{
		return mBlockedIds.contains(areaId);
	}

	@Override
	public boolean appliesTo(Area area)
	{
		if (isIdBlocked(area.getId()))
		{
			return false;
		}
		if (!mEmptyPlaceholderAllowed && area.isEmpty())
		{
			return false;
		}
		// With no types given, the loop never runs and every area is refused.
		for (AreaType type : mAreaTypes)
		{
			if (area.getType() == type)
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean appliesTo(Plane plane)
	{
		return false;
	}
}
