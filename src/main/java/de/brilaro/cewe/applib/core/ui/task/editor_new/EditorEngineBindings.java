package de.brilaro.cewe.applib.core.ui.task.editor_new;

import de.brilaro.cewe.grendelppm.widget.WidgetProject;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

/**
 * What the editor engine needs from the view that shows the project: the widget it renders, a
 * redraw, loading a page and being told about the working image.
 */
public interface EditorEngineBindings {

	WidgetProject getWidgetProject();

	void refreshDrawableState();

	void onWorkingImageUpdate(AbsProjectModel<? extends CWProjectPPM<? extends ProjectDocument>> projectModel, AreaImage areaImage);

	/**
	 * Shows the plane of the group; with an area the view zooms in on it.
	 */
	void loadPage(AbsProjectModel<? extends CWProjectPPM<? extends ProjectDocument>> projectModel, Group group, PlaneType plane, AreaImage areaImage);

	default void loadPage(AbsProjectModel<? extends CWProjectPPM<? extends ProjectDocument>> projectModel, Group group, PlaneType plane) {
		loadPage(projectModel, group, plane, null);
	}
}
