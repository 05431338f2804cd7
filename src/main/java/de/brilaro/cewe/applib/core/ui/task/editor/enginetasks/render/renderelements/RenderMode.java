package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

/**
 * What a render element is drawn for: the editor's view of the page, or a preview (e.g. of a page
 * in the navigation), where edit-only decorations (placeholders, borders of empty areas) stay out.
 */
public enum RenderMode
{
	EDITOR,
	PREVIEW
}
