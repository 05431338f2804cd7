package de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.poster;

import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.wdyppm.v1.EditorSettings;

/**
 * The bars of the single page editors (poster, wall decoration, photoscreen): the common ones of
 * {@link AbsBarController}.
 */
public class BarControllerPoster extends AbsBarController {

	public BarControllerPoster(final UIS_Editor editor, DnDViewLayer dndViewLayer,
	                           ViewBarTools viewTools, DnDContext dndContext, EditorSettings prefs) {
		super(editor, dndViewLayer, viewTools, dndContext, prefs);
	}

	/**
	 * The page changed its size, so the layouts shown no longer fit it: a layouts bar that is open
	 * closes, and loads the layouts of the new size when it opens again.
	 */
	public void resetLayouts() {
		if (getLastOpenedOrOpeningBarType() == TT_Layouts.class) {
			close();
		}
	}
}
