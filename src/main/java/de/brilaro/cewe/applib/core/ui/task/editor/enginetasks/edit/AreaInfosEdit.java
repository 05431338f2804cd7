package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.IAreaInfoProvider;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The info icons the edit engine shows on areas (low resolution, missing image ...): one info per
 * area, drawn at the area's top right corner. The selected area shows its info always; the others
 * only when their info is always visible or while the info tool is active.
 */
public class AreaInfosEdit
{
	private static final int ICON_SIZE_DIP = 28;

	private final PEE_Cewe mEngine;
	private final float mIconSize;
	private final Map<String, Entry> mInfos = new LinkedHashMap<>();
	private final Map<Integer, Bitmap> mIcons = new HashMap<>();
	private final Paint mPaintInactive = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	private static class Entry
	{
		final Area area;
		final IAreaInfoProvider.IAreaInfo info;

		Entry(Area area, IAreaInfoProvider.IAreaInfo info)
		{
			this.area = area;
			this.info = info;
		}
	}

	public AreaInfosEdit(PEE_Cewe engine, float density)
	{
		mEngine = engine;
		mIconSize = ICON_SIZE_DIP * density;
		// an info that is not warning shows half transparent
		mPaintInactive.setAlpha(0x80);
	}

	public synchronized void add(Area area, IAreaInfoProvider.IAreaInfo info)
	{
		mInfos.put(area.getId(), new Entry(area, info));
	}

	public synchronized void rem(String areaId)
	{
		mInfos.remove(areaId);
	}

	public synchronized void clear()
	{
		mInfos.clear();
	}

	/**
	 * Draws the info of the area into the canvas, which is in the area's (rotated) frame, scaled to
	 * view pixels: width and height are the area's size in view pixels. While a tool works on the
	 * area (processing) nothing is drawn. Returns true when an icon was drawn.
	 */
	public boolean drawAreaInfo(Area area, Canvas c, boolean active, float width, float height, int projectRotation, boolean processing)
	{
		Entry e;
		synchronized (this)
		{
			e = mInfos.get(area.getId());
		}
		if (e == null || processing)
		{
			return false;
		}
		Bitmap icon = getIcon(e.info.getIcoResId());
		if (icon == null)
		{
			return false;
		}
		c.save();
		// the icon stays upright on screen: it is turned back by the project's rotation
		c.rotate(-projectRotation, width, 0);
		c.drawBitmap(icon, width - icon.getWidth() / 2f, -icon.getHeight() / 2f, active || e.info.isWarning() ? mPaint : mPaintInactive);
		c.restore();
		return true;
	}

	/**
	 * Draws the infos of the areas of the group other than the selected one that are always visible
	 * (or all of them while the info tool is active). The canvas is in view space, scale turns world
	 * units into view pixels. Returns true when any icon was drawn.
	 */
	public boolean drawAreaInfos(Area selected, Canvas c, float scale, int projectRotation, boolean infoToolActive, GroupId groupId)
	{
		Entry[] entries;
		synchronized (this)
		{
			entries = mInfos.values().toArray(new Entry[0]);
		}
		boolean any = false;
		for (Entry e : entries)
		{
			Area a = e.area;
			if (a == selected || (!infoToolActive && !e.info.isAlwaysVisible()))
			{
				continue;
			}
			if (a.getParentGroup() == null || a.getParentGroup().getId() != groupId)
			{
				continue;
			}
			c.save();
			c.translate(a.getLeft() * scale, a.getTop() * scale);
			c.rotate(a.getRotation(), a.getWidth() / 2 * scale, a.getHeight() / 2 * scale);
			any |= drawAreaInfo(a, c, infoToolActive, a.getWidth() * scale, a.getHeight() * scale, projectRotation, mEngine.isInToolProcessingMode());
			c.restore();
		}
		return any;
	}

	private Bitmap getIcon(int resId)
	{
		synchronized (mIcons)
		{
			Bitmap icon = mIcons.get(resId);
			if (icon == null)
			{
				Drawable d = ResourcesCompat.getDrawable(mEngine.mController.getContext().getResources(), resId, null);
				if (d == null)
				{
					return null;
				}
				int size = Math.max(1, Math.round(mIconSize));
				icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				d.setBounds(0, 0, size, size);
				d.draw(new Canvas(icon));
				mIcons.put(resId, icon);
			}
			return icon;
		}
	}
}
