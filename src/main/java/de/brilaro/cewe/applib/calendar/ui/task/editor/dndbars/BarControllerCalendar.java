/*
 * Sets up the calendar editor's bars. The backgrounds bar gets the colour schemes of the design
 * element named in the calendar settings, and each main tool is mapped to the elements its dragged
 * items may be dropped on. The backgrounds adapter is made lazily and then kept, so the design id
 * is read once, when the adapter is first created.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.dndbars;

import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.calendar.ui.task.editor.adapter.AdapterCalendarColorSchemes;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterArea;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterPlane;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.calendar.CalendariumSettings;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.EditorSettings;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;

/**
 * The bars of the calendar editor: the common ones, with the colour schemes of the calendar's
 * design as backgrounds; photos, effects and texts go on their areas, layouts and colour schemes
 * on the page's cut.
 */
public class BarControllerCalendar extends AbsBarController {

	private final CalendariumSettings mCalendarSettings;

	public BarControllerCalendar(UIS_Editor editor, DnDViewLayer dndViewLayer, ViewBarTools viewTools, DnDContext dndContext, EditorSettings prefs,
			CalendariumSettings calendarSettings) {
		super(editor, dndViewLayer, viewTools, dndContext, prefs);
		mCalendarSettings = calendarSettings;
	}

	@Override
	protected AbsAdapterBackgrounds createAdapterBackground() {
		// Tiles are 90 dp converted to pixels at scale 1; the design element id comes from the
		// settings given to the constructor.
		return new AdapterCalendarColorSchemes(mEditor.getController(), 1f, UIProperties.dipToPix(90), mCalendarSettings.getDesignElementId());
	}

	/**
	 * The colour schemes of the backgrounds bar, made when the bar has none yet.
	 */
	public AbsAdapterBackgrounds getAdapterBackground() {
		// An adapter already on the bar is reused, so a later change of the calendar's design does
		// not reach it through this method.
		if (mBarBackgrounds.getAdapter() == null) {
			mBarBackgrounds.setAdapter(createAdapterBackground());
		}
		// The cast needs the bar's adapter to be an AbsAdapterBackgrounds; any other adapter type
		// there makes it throw ClassCastException.
		return (AbsAdapterBackgrounds) mBarBackgrounds.getAdapter();
	}

	@Override
	protected ISelectionFilter getSelectionFilter(Class<? extends ViewBarTools.ToolType> mainToolType, GroupId prjGrpId, Transferable draggedItem) {
		// Tool types are compared by class identity; photos may go on any image area.
		if (mainToolType == TT_FilePicker.class) {
			return new SelectionFilterArea(AreaType.Image);
		}
		if (mainToolType == TT_Layouts.class || mainToolType == TT_Backgrounds.class) {
			return new SelectionFilterPlane(PlaneType.SinglePageCut);
		}
		if (mainToolType == TT_Texts.class) {
			return new SelectionFilterArea(AreaType.Html);
		}
		if (mainToolType == TT_Effects.class) {
			// Effects skip image areas that are empty placeholders.
			return new SelectionFilterArea(AreaType.Image).setIsEmptyPlaceholderAllowed(false);
		}
		if (mainToolType == TT_Refinements.class) {
			// Refinements need an HTML area that AreaHelper reports as refinable.
			return new SelectionFilterArea(AreaType.Html) {
				@Override
				public boolean appliesTo(Area value) {
					return super.appliesTo(value) && AreaHelper.canBeRefined(value);
				}
			};
		}
		// Other tool types throw, so each main tool of the bar needs a branch above.
		throw new UnsupportedOperationException();
	}
}
