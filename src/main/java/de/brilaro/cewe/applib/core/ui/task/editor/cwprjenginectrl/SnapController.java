package de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl;

import android.os.SystemClock;

import de.brilaro.core.math.Vec2f;

import java.util.ArrayList;
import java.util.List;

/**
 * Snapping of a moved or scaled area to help lines (page edges and centres, the edges and centres
 * of other areas): the touch engine asks {@link #snap} for the nearest line within the snap
 * margin and the edit engine draws the active snap lines, faded in over {@link #FADE_IN_MS}.
 */
public class SnapController
{
	public static final long FADE_IN_MS = 200;

	private boolean mEnabled = true;
	private ActiveSnap mActiveSnapX;
	private ActiveSnap mActiveSnapY;

	/**
	 * A help line an area snapped to: its position (world units, x for a vertical line, y for a
	 * horizontal one) and the marks (pairs of start and end points) that show what it snapped to.
	 */
	public static class ActiveSnap
	{
		private final float mPosSnap;
		private final List<Vec2f> mMark;
		private final long mStart;

		ActiveSnap(float posSnap, List<Vec2f> mark, long start)
		{
			mPosSnap = posSnap;
			mMark = mark;
			mStart = start;
		}

		public float getPosSnap()
		{
			return mPosSnap;
		}

		public List<Vec2f> getMark()
		{
			return mMark;
		}

		/**
		 * The fade in, from 0 when the snap began to 1 after FADE_IN_MS.
		 */
		public float getProgress()
		{
			float p = (SystemClock.uptimeMillis() - mStart) / (float) FADE_IN_MS;
			return Math.max(0, Math.min(1, p));
		}
	}

	public boolean isEnabled()
	{
		return mEnabled;
	}

	public void setEnabled(boolean enabled)
	{
		mEnabled = enabled;
		if (!enabled)
		{
			clear();
		}
	}

	/**
	 * The offset that moves the nearest of the edges onto the nearest of the lines, if it is
	 * closer than margin; 0 when none is (or snapping is off). The line found becomes the active
	 * snap of the axis (x: vertical lines), with a mark from from to to along it.
	 */
	public float snap(boolean xAxis, float[] edges, float[] lines, float margin, float from, float to)
	{
		float best = Float.NaN;
		float bestLine = 0;
		if (mEnabled)
		{
			for (float edge : edges)
			{
				for (float line : lines)
				{
					float d = line - edge;
					if (Math.abs(d) < margin && (Float.isNaN(best) || Math.abs(d) < Math.abs(best)))
					{
						best = d;
						bestLine = line;
					}
				}
			}
		}
		if (Float.isNaN(best))
		{
			setActive(xAxis, null);
			return 0;
		}
		ActiveSnap old = xAxis ? mActiveSnapX : mActiveSnapY;
		List<Vec2f> mark = new ArrayList<>(2);
		mark.add(xAxis ? new Vec2f(bestLine, from) : new Vec2f(from, bestLine));
		mark.add(xAxis ? new Vec2f(bestLine, to) : new Vec2f(to, bestLine));
		// the fade in goes on while the area stays snapped to the same line
		long start = old != null && old.getPosSnap() == bestLine ? old.mStart : SystemClock.uptimeMillis();
		setActive(xAxis, new ActiveSnap(bestLine, mark, start));
		return best;
	}

	private void setActive(boolean xAxis, ActiveSnap snap)
	{
		if (xAxis)
		{
			mActiveSnapX = snap;
		}
		else
		{
			mActiveSnapY = snap;
		}
	}

	public ActiveSnap getActiveSnapX()
	{
		return mActiveSnapX;
	}

	public ActiveSnap getActiveSnapY()
	{
		return mActiveSnapY;
	}

	/**
	 * Ends the snaps (the area was let go).
	 */
	public void clear()
	{
		mActiveSnapX = null;
		mActiveSnapY = null;
	}
}
