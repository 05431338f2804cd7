package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.android.core.ui.dnd.ExportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.ViewBarDnD;

import java.io.IOException;

/**
 * Starts the drag of a refinement out of the refinements bar: the item under the finger, shown by
 * its item view (a ViewRefinement).
 */
public class DnDEHandlerViewRefinementbar implements ExportHandler
{
	public static final String REFINEMENT_FLAVOR = "application/x-cewe-refinement";

	private final ViewBarDnD mBar;
	private final String mFlavor;
	private DnDAbleView mDragView;

	public DnDEHandlerViewRefinementbar(ViewBarDnD bar)
	{
		this(bar, REFINEMENT_FLAVOR);
	}

	/**
	 * For the drags of another bar's items, under their own flavor.
	 */
	protected DnDEHandlerViewRefinementbar(ViewBarDnD bar, String flavor)
	{
		mBar = bar;
		mFlavor = flavor;
	}

	@Override
	public Transferable createTransferable(View source, MotionEvent event)
	{
		final Object item = mBar.getItemAt(event);
		if (item == null)
		{
			return null;
		}
		mDragView = findItemView(event);
		return new Transferable()
		{
			@Override
			public String[] getTransferDataFlavors()
			{
				return new String[]{mFlavor};
			}

			@Override
			public boolean isDataFlavorSupported(String flavor)
			{
				return mFlavor.equals(flavor);
			}

			@Override
			public Object getTransferData(String flavor) throws IOException
			{
				if (!isDataFlavorSupported(flavor))
				{
					throw new IOException("unsupported flavor " + flavor);
				}
				return item;
			}
		};
	}

	/**
	 * The item view under the finger, if it can be dragged.
	 */
	private DnDAbleView findItemView(MotionEvent event)
	{
		View items = mBar.getDraggableView();
		if (!(items instanceof ViewGroup))
		{
			return null;
		}
		ViewGroup group = (ViewGroup) items;
		int[] loc = new int[2];
		Rect r = new Rect();
		for (int i = 0; i < group.getChildCount(); i++)
		{
			View v = group.getChildAt(i);
			v.getLocationOnScreen(loc);
			r.set(loc[0], loc[1], loc[0] + v.getWidth(), loc[1] + v.getHeight());
			DnDAbleView dragView = r.contains((int) event.getRawX(), (int) event.getRawY()) ? dragViewOf(v) : null;
			if (dragView != null)
			{
				return dragView;
			}
		}
		return null;
	}

	/**
	 * What shows the item view while it is dragged: the view itself, if it can be dragged.
	 */
	protected DnDAbleView dragViewOf(View itemView)
	{
		return itemView instanceof DnDAbleView ? (DnDAbleView) itemView : null;
	}

	@Override
	public DnDAbleView createDragView(Transferable data)
	{
		return mDragView;
	}

	@Override
	public void exportDone(View source, Transferable data, boolean dropped)
	{
		mDragView = null;
	}
}
