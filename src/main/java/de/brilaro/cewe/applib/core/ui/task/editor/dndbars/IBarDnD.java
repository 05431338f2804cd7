package de.brilaro.cewe.applib.core.ui.task.editor.dndbars;

import android.view.View;

import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;

/**
 * A bar of the editor from which items are dragged onto the page (photos, layouts, backgrounds
 * ...); the bar controller opens and closes it.
 */
public interface IBarDnD {
	/** The tool whose bar this is. */
	Class<? extends ViewBarTools.ToolType> getBarType();

	View getView();

	/** The height the bar takes when open. */
	int getBarHeight();
}
