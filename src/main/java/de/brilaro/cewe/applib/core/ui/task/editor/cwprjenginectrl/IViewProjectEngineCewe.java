package de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl;

import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;

/**
 * The view that shows the project in the editor and takes its touches.
 */
public interface IViewProjectEngineCewe
{
	/**
	 * The engine that draws the project into the view (e.g. for a screenshot of it).
	 */
	PRE_Cewe getProjectRenderEngine();
}
