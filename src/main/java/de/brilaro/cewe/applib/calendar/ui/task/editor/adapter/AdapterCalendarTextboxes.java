/*
 * Calendar textbox adapter that relies on the base textbox adapter and calls setupFonts right
 * after base construction.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.adapter;

import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterTextboxes;

public class AdapterCalendarTextboxes extends AdapterTextboxes {
	public AdapterCalendarTextboxes(final UIS_Editor uis, final String pSelectedFontId) {
		super(uis);

		setupFonts();
	}
}
