package de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.poster;

import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterArea;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterPlane;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.EditorSettings;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.PlaneType;

/**
 * The bars of the single page editors (poster, wall decoration, photoscreen, creative print): the
 * common ones of {@link AbsBarController}; layouts and backgrounds go onto the whole page.
 */
public class BarControllerPoster extends AbsBarController {

	public BarControllerPoster(final UIS_Editor editor, DnDViewLayer dndViewLayer,
	                           ViewBarTools viewTools, DnDContext dndContext, EditorSettings prefs) {
		super(editor, dndViewLayer, viewTools, dndContext, prefs);
	}

	@Override
	protected ISelectionFilter getSelectionFilter(Class<? extends ViewBarTools.ToolType> mainToolType, GroupId prjGrpId, Transferable draggedItem) {
		if (mainToolType == TT_FilePicker.class) {
			return new SelectionFilterArea(AreaType.Image);
		}
		if (mainToolType == TT_Layouts.class || mainToolType == TT_Backgrounds.class) {
			// one page: the full cut plane
			return new SelectionFilterPlane(getData().getGroup(prjGrpId).filterPlaneTypes(
					value -> value.is(PlaneCategory.CUT) && value.is(PlaneCategory.FULL)).toArray(new PlaneType[0]));
		}
		if (mainToolType == TT_Texts.class) {
			return new SelectionFilterArea(AreaType.Html);
		}
		if (mainToolType == TT_Effects.class) {
			// effects never apply to empty image placeholders
			return new SelectionFilterArea(AreaType.Image).setIsEmptyPlaceholderAllowed(false);
		}
		throw new UnsupportedOperationException();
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
