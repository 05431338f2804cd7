package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

/**
 * Whether an element is drawn in its place of the z order or after all others (e.g. while it is
 * dragged or edited).
 */
public enum DrawOnTopMode
{
	NONE,
	ON_TOP
}
