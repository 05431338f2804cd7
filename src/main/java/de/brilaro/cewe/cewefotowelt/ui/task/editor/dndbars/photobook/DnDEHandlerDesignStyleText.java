package de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.photobook;

import android.content.Context;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDEHandlerViewRefinementbar;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.ViewBarDnD;

/**
 * Starts the drag of a design style's text out of the text bar: the text under the finger, shown
 * by a copy of its sample in the bar.
 */
public class DnDEHandlerDesignStyleText extends DnDEHandlerViewRefinementbar
{
	public static final String DESIGN_STYLE_TEXT_FLAVOR = "application/x-cewe-design-style-text";

	private final Context mContext;

	public DnDEHandlerDesignStyleText(Context context, ViewBarDnD bar)
	{
		super(bar, DESIGN_STYLE_TEXT_FLAVOR);
		mContext = context;
	}

	/**
	 * A copy of the sample (its text, typeface, size and colour), so the bar keeps its own.
	 */
	@Override
	protected DnDAbleView dragViewOf(View itemView)
	{
		if (!(itemView instanceof TextView))
		{
			return null;
		}
		final TextView sample = (TextView) itemView;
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
}
