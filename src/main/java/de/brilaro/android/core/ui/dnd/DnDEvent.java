package de.brilaro.android.core.ui.dnd;

import android.view.MotionEvent;
import android.view.View;

/**
 * One drag: where it started, what it carries, the picture shown under the finger and the latest
 * touch event.
 */
public class DnDEvent
{
	private final View mSource;
	private final Transferable mTransferable;
	private final DnDAbleView mDragView;
	private MotionEvent mMotionEvent;
	private boolean mDropSuccess;

	public DnDEvent(View source, Transferable transferable, DnDAbleView dragView, MotionEvent motionEvent)
	{
		mSource = source;
		mTransferable = transferable;
		mDragView = dragView;
		mMotionEvent = motionEvent;
	}

	public View getSource()
	{
		return mSource;
	}

	public Transferable getTransferable()
	{
		return mTransferable;
	}

	/**
	 * The picture dragged, null when the drag shows none.
	 */
	public DnDAbleView getDragView()
	{
		return mDragView;
	}

	public MotionEvent getMotionEvent()
	{
		return mMotionEvent;
	}

	void setMotionEvent(MotionEvent motionEvent)
	{
		mMotionEvent = motionEvent;
	}

	/**
	 * After the drop: whether a target took the data.
	 */
	public boolean getDropSuccess()
	{
		return mDropSuccess;
	}

	void setDropSuccess(boolean dropSuccess)
	{
		mDropSuccess = dropSuccess;
	}
}
