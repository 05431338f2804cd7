package de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.wdg.android.AndroidCanvas;

/**
 * The editor's project view: the render engine draws the group shown, touches go to the touch
 * engine, size changes become the engines' viewport. The edit overlay (selection and tools) is
 * drawn by the tools view on top of it.
 */
public class ViewProjectEngineCewe extends View implements IViewProjectEngineCewe
{
	private final AbsPrjEngineCtrl<?> mCtrl;

	public ViewProjectEngineCewe(Context context, AbsPrjEngineCtrl<?> ctrl)
	{
		super(context);
		mCtrl = ctrl;
		setWillNotDraw(false);
	}

	@Override
	public PRE_Cewe getProjectRenderEngine()
	{
		return mCtrl.getEngineRender();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		mCtrl.setViewPort(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		mCtrl.drawProject(new AndroidCanvas(canvas));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!isEnabled())
		{
			return false;
		}
		return mCtrl.getEngineTouch().onTouchEvent(event);
	}
}
