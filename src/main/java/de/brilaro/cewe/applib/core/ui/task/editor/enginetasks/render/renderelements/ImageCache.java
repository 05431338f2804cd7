package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import com.brilaro.wdg.IBitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The bitmaps the render elements made, by key, shared between the elements of the editor: the
 * least recently used ones go when the pixels kept exceed the budget.
 */
public class ImageCache
{
	private final long mMaxPixels;
	private final LinkedHashMap<Object, IBitmap> mBitmaps = new LinkedHashMap<>(16, 0.75f, true);
	private long mPixels;

	public ImageCache(long maxPixels)
	{
		mMaxPixels = maxPixels;
	}

	public synchronized IBitmap get(Object key)
	{
		return mBitmaps.get(key);
	}

	public synchronized void put(Object key, IBitmap bitmap)
	{
		IBitmap old = mBitmaps.put(key, bitmap);
		if (old != null)
		{
			mPixels -= pixels(old);
		}
		mPixels += pixels(bitmap);
		Iterator<Map.Entry<Object, IBitmap>> it = mBitmaps.entrySet().iterator();
		while (mPixels > mMaxPixels && it.hasNext())
		{
			Map.Entry<Object, IBitmap> e = it.next();
			if (e.getValue() == bitmap)
			{
				continue;
			}
			mPixels -= pixels(e.getValue());
			it.remove();
		}
	}

	public synchronized void remove(Object key)
	{
		IBitmap old = mBitmaps.remove(key);
		if (old != null)
		{
			mPixels -= pixels(old);
		}
	}

	private static long pixels(IBitmap bitmap)
	{
		return (long) bitmap.getWidth() * bitmap.getHeight();
	}
}
