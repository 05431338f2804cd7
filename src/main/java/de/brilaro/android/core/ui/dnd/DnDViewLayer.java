package de.brilaro.android.core.ui.dnd;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * A transparent view over the screen that draws the dragged picture under the finger during a drag
 * (except while the drag is outside, between dragExit and dragEnter).
 */
public class DnDViewLayer extends View
{
	private DnDEvent mDrag;
	private boolean mInside;
	private float mOffsetX;
	private float mOffsetY;
	private float mX;
	private float mY;
	private final int[] mLoc = new int[2];

	public DnDViewLayer(Context context)
	{
		super(context);
		setWillNotDraw(false);
	}

	/**
	 * Shifts the event coordinates into this view (the events come from a view placed lower or
	 * further right than this one), while the views' places on screen are not known.
	 */
	public void setOffset(float x, float y)
	{
		mOffsetX = x;
		mOffsetY = y;
	}

	/**
	 * The picture shows from the start of the drag; dragExit hides it until dragEnter.
	 */
	public void dragStart(DnDEvent e)
	{
		mDrag = e;
		mInside = true;
		if (e.getDragView() != null)
		{
			e.getDragView().setDraggingVisible(false);
		}
		moveTo(e);
	}

	public void dragEnter(DnDEvent e)
	{
		mInside = true;
		moveTo(e);
	}

	public void onDrag(DnDEvent e)
	{
		moveTo(e);
	}

	public void dragExit(DnDEvent e)
	{
		mInside = false;
		invalidate();
	}

	public void dragDropEnd(DnDEvent e)
	{
		if (e.getDragView() != null)
		{
			e.getDragView().setDraggingVisible(true);
		}
		mDrag = null;
		mInside = false;
		invalidate();
	}

	private void moveTo(DnDEvent e)
	{
		MotionEvent m = e.getMotionEvent();
		if (m != null)
		{
			View source = e.getSource();
			if (source != null && source.isAttachedToWindow() && isAttachedToWindow())
			{
				// the event is in the source view's coordinates: moved into this view's
				source.getLocationOnScreen(mLoc);
				int sx = mLoc[0];
				int sy = mLoc[1];
				getLocationOnScreen(mLoc);
				mX = m.getX() + sx - mLoc[0];
				mY = m.getY() + sy - mLoc[1];
			}
			else
			{
				mX = m.getX() + mOffsetX;
				mY = m.getY() + mOffsetY;
			}
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		DnDEvent drag = mDrag;
		if (drag == null || !mInside || drag.getDragView() == null)
		{
			return;
		}
		DnDAbleView v = drag.getDragView();
		// the picture is centred on the finger
		canvas.save();
		canvas.translate(mX - v.getDnDWidth() / 2f, mY - v.getDnDHeight() / 2f);
		v.drawDnD(canvas);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// only draws; touches go through to the views below
		return false;
	}
}
