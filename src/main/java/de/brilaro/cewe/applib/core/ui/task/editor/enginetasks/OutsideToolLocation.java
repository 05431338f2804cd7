package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks;

/**
 * Where a tool handle (move, rotate) of a selected area sits: outside one of its edges, or just
 * inside it (the INSIDE variants).
 */
public enum OutsideToolLocation
{
	TOP,
	BOTTOM,
	BOTTOM_INSIDE,
	LEFT,
	RIGHT,
	RIGHT_INSIDE
}
