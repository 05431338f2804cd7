/*
 * Turns the project view's selected area into a drag. createTransferable gives the area's id only
 * while the controller has a selected area and is swapping content. createDragView draws a
 * translucent rectangle of the area's size in view pixels. exportDone calls remMark only when the
 * drag was not dropped.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.android.core.ui.dnd.ExportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.IViewProjectEngineCewe;
import de.brilaro.cewe.wdyppm.v1.Area;

/**
 * Starts the drag of the selected area's content out of the project view (a long press on the
 * selected area puts the touch engine into swapping); the drag shows the area's outline.
 */
public class DnDEHandlerPrjEngine implements ExportHandler
{
	private final Context mContext;
	private final IViewProjectEngineCewe mView;
	private final AbsPrjEngineCtrl<?> mCtrl;

	public DnDEHandlerPrjEngine(Context context, IViewProjectEngineCewe view, AbsPrjEngineCtrl<?> ctrl)
	{
		mContext = context;
		mView = view;
		mCtrl = ctrl;
	}

	@Override
	public Transferable createTransferable(View source, MotionEvent event)
	{
		Area selected = mCtrl.getSelArea();
		// With no selected area, or outside swapping mode, null is returned and no transferable is
		// offered.
		if (selected == null || !mCtrl.isSwappingContent())
		{
			return null;
		}
		return new DnDTransferableArea(selected.getId());
	}

	@Override
	public DnDAbleView createDragView(Transferable data)
	{
		Area area = mCtrl.getSelArea();
		if (area == null)
		{
			return null;
		}
		// The area is scaled by the first entry of the view matrix for both sides. For example, a
		// 200 x 100 area at scale 0.5 becomes 100 x 50, and a 0.4-wide result rounds to 0 and is
		// raised to 1.
		float scale = viewScale();
		final int w = Math.max(1, Math.round(area.getWidth() * scale));
		final int h = Math.max(1, Math.round(area.getHeight() * scale));
		final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		fill.setColor(mContext.getResources().getColor(R.color.selected_area_color));
		// This must follow setColor, since setColor also replaces the alpha.
		fill.setAlpha(0x60);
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
				canvas.drawRect(0, 0, w, h, fill);
			}

			@Override
			public int getDnDWidth()
			{
				return w;
			}

			@Override
			public int getDnDHeight()
			{
				return h;
			}

			@Override
			public void setDraggingVisible(boolean visible)
			{
				// the area stays in the project view while its content is dragged
			}
		};
	}

	/**
	 * Reads the render engine's current view matrix, so the drag view follows the zoom at the
	 * moment the drag starts.
	 */
	private float viewScale()
	{
		float[] v = new float[9];
		mView.getProjectRenderEngine().getViewMatrix().getValues(v);
		return v[0];
	}

	@Override
	public void exportDone(View source, Transferable data, boolean dropped)
	{
		if (!dropped)
		{
			// A drop that took leaves the controller untouched here.
			mCtrl.remMark();
		}
	}
}
