package de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.photobook;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.android.core.ui.dnd.ExportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.ViewBarDnD;

import java.io.IOException;

/**
 * Starts the drag of a design style's text out of the text bar: the text under the finger, shown
 * by a copy of its sample in the bar.
 */
public class DnDEHandlerDesignStyleText implements ExportHandler
{
	public static final String DESIGN_STYLE_TEXT_FLAVOR = "application/x-cewe-design-style-text";

	private final Context mContext;
	private final ViewBarDnD mBar;
	private DnDAbleView mDragView;

	public DnDEHandlerDesignStyleText(Context context, ViewBarDnD bar)
	{
		mContext = context;
		mBar = bar;
	}

	@Override
	public Transferable createTransferable(View source, MotionEvent event)
	{
		final Object text = mBar.getItemAt(event);
		if (text == null)
		{
			return null;
		}
		mDragView = createDragView(findItemView(event));
		return new Transferable()
		{
			@Override
			public String[] getTransferDataFlavors()
			{
				return new String[]{DESIGN_STYLE_TEXT_FLAVOR};
			}

			@Override
			public boolean isDataFlavorSupported(String flavor)
			{
				return DESIGN_STYLE_TEXT_FLAVOR.equals(flavor);
			}

			@Override
			public Object getTransferData(String flavor) throws IOException
			{
				if (!isDataFlavorSupported(flavor))
				{
					throw new IOException("unsupported flavor " + flavor);
				}
				return text;
			}
		};
	}

	/**
	 * The sample under the finger.
	 */
	private TextView findItemView(MotionEvent event)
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
			if (r.contains((int) event.getRawX(), (int) event.getRawY()) && v instanceof TextView)
			{
				return (TextView) v;
			}
		}
		return null;
	}

	/**
	 * A copy of the sample (its text, typeface, size and colour), so the bar keeps its own.
	 */
	private DnDAbleView createDragView(TextView sample)
	{
		if (sample == null)
		{
			return null;
		}
		final TextView copy = new TextView(mContext);
		copy.setText(sample.getText());
		copy.setTypeface(sample.getTypeface());
		copy.setTextSize(TypedValue.COMPLEX_UNIT_PX, sample.getTextSize());
		copy.setTextColor(sample.getCurrentTextColor());
		copy.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		copy.layout(0, 0, copy.getMeasuredWidth(), copy.getMeasuredHeight());
		return new DnDAbleView()
		{
			@Override
			public boolean isDragable()
			{
				return true;
			}

			@Override
			public void drawDnD(Canvas canvas)
			{
				copy.draw(canvas);
			}

			@Override
			public int getDnDWidth()
			{
				return copy.getWidth();
			}

			@Override
			public int getDnDHeight()
			{
				return copy.getHeight();
			}

			@Override
			public void setDraggingVisible(boolean visible)
			{
				// the sample stays in the bar
			}
		};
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
