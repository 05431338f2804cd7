package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * A transparent layer over the page on which the edit engine draws its tools (handles, frames)
 * of the selection; it takes no touches.
 */
public class ViewTools extends View {

	/** Draws the tools; returns true if it drew any. */
	public interface ToolsDrawer {
		boolean drawTools(Canvas canvas);
	}

	/** Told when the tools changed and must be drawn again. */
	public interface ListenerTools {
		void drawTools();
	}

	private final ToolsDrawer mDrawer;

	public ViewTools(Context context, ToolsDrawer drawer) {
		super(context);
		mDrawer = drawer;
		setWillNotDraw(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mDrawer.drawTools(canvas);
	}
}
