package de.brilaro.android.core.ui.dnd;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the drags between the views joined to it: the touch events of a gesture are fed to
 * {@link #onTouch(MotionEvent)}; the first one starts a drag at the exporting view under the finger,
 * moves are told to the source's listener, and the lift drops the data on the importing view under
 * the finger.
 */
public class DnDContext
{
	private final List<DnDViewWrapper> mWrappers = new ArrayList<>();
	private final List<DragSourceListener> mDragListeners = new ArrayList<>();
	private DnDViewWrapper mSource;
	private DnDEvent mDrag;
	private MotionEvent mDown;

	void register(DnDViewWrapper wrapper)
	{
		mWrappers.add(wrapper);
	}

	public void unregister(DnDViewWrapper wrapper)
	{
		mWrappers.remove(wrapper);
	}

	/**
	 * The listener is told of every drag in this context, whatever view it started at.
	 */
	public void addDragListener(DragSourceListener listener)
	{
		mDragListeners.add(listener);
	}

	public void removeDragListener(DragSourceListener listener)
	{
		mDragListeners.remove(listener);
	}

	public boolean isDragging()
	{
		return mDrag != null;
	}

	/**
	 * Feeds the view's touches to the drags (as the editor feeds its engine view's while it swaps); while a drag runs,
	 * no parent (a scrolling bar) takes the gesture.
	 */
	public void feedTouches(View view)
	{
		view.setOnTouchListener((v, event) -> {
			boolean inDrag = onTouch(event, v);
			if (isDragging() && v.getParent() != null)
			{
				v.getParent().requestDisallowInterceptTouchEvent(true);
			}
			return inDrag;
		});
	}

	/**
	 * Returns true while the event belongs to a drag.
	 */
	public boolean onTouch(MotionEvent event)
	{
		return onTouch(event, null);
	}

	// from: the view fed, whose drags start there only (null: at any view under the finger)
	private boolean onTouch(MotionEvent event, View from)
	{
		int action = event.getActionMasked();
		if (mDrag == null)
		{
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_DOWN)
			{
				// a new gesture looks for its own source
				mSource = null;
			}
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			{
				return false;
			}
			if (mSource == null)
			{
				mSource = findAt(event, true, from);
				mDown = MotionEvent.obtain(event);
				if (mSource == null)
				{
					return false;
				}
			}
			// the drag starts once the finger moved further than the source's slop
			if (Math.hypot(event.getRawX() - mDown.getRawX(), event.getRawY() - mDown.getRawY()) < mSource.getDragSlop())
			{
				return true;
			}
			ExportHandler exporter = mSource.getExportHandler();
			// what the finger went down on is dragged
			Transferable data = exporter != null ? exporter.createTransferable(mSource.getView(), mDown) : null;
			if (data == null)
			{
				mSource = null;
				return false;
			}
			mDrag = new DnDEvent(mSource.getView(), data, exporter.createDragView(data), event);
			if (mSource.getDragSourceListener() != null)
			{
				mSource.getDragSourceListener().dragStart(mDrag);
			}
			for (DragSourceListener l : new ArrayList<>(mDragListeners))
			{
				l.dragStart(mDrag);
			}
			return true;
		}

		mDrag.setMotionEvent(event);
		if (action == MotionEvent.ACTION_MOVE)
		{
			if (mSource.getDragSourceListener() != null)
			{
				mSource.getDragSourceListener().onDrag(mDrag);
			}
			for (DragSourceListener l : new ArrayList<>(mDragListeners))
			{
				l.onDrag(mDrag);
			}
		}
		else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
		{
			boolean dropped = false;
			if (action == MotionEvent.ACTION_UP)
			{
				DnDViewWrapper target = findAt(event, false, null);
				if (target != null && (target != mSource || mSource.isImportOwnExports()))
				{
					ImportHandler importer = target.getImportHandler();
					if (importer != null && importer.canImport(mDrag.getTransferable()))
					{
						dropped = importer.importData(mDrag.getTransferable(), mDrag);
					}
				}
			}
			mDrag.setDropSuccess(dropped);
			DnDEvent drag = mDrag;
			DnDViewWrapper source = mSource;
			mDrag = null;
			mSource = null;
			if (source.getDragSourceListener() != null)
			{
				source.getDragSourceListener().dragDropEnd(drag);
			}
			for (DragSourceListener l : new ArrayList<>(mDragListeners))
			{
				l.dragDropEnd(drag);
			}
			if (source.getExportHandler() != null)
			{
				source.getExportHandler().exportDone(source.getView(), drag.getTransferable(), dropped);
			}
		}
		return true;
	}

	/**
	 * The topmost (last joined) shown view under the finger that exports (or imports).
	 */
	private DnDViewWrapper findAt(MotionEvent event, boolean export, View from)
	{
		int x = (int) event.getRawX();
		int y = (int) event.getRawY();
		int[] loc = new int[2];
		Rect r = new Rect();
		for (int i = mWrappers.size() - 1; i >= 0; i--)
		{
			DnDViewWrapper w = mWrappers.get(i);
			if ((export ? !w.canExport() : !w.canImport()) || from != null && w.getView() != from)
			{
				continue;
			}
			View v = w.getView();
			if (v.getVisibility() != View.VISIBLE)
			{
				continue;
			}
			v.getLocationOnScreen(loc);
			r.set(loc[0], loc[1], loc[0] + v.getWidth(), loc[1] + v.getHeight());
			if (r.contains(x, y))
			{
				return w;
			}
		}
		return null;
	}
}
