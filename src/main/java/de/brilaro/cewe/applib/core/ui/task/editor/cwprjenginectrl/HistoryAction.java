package de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl;

import android.content.Context;

import de.brilaro.cewe.applib.core.R;

/**
 * What an undo snapshot of the editor was taken for; undo and redo tell it to the user.
 */
public enum HistoryAction {
	SET_CONTENT(R.string.history_set_content),
	MODIFY_AREA(R.string.history_modify_area),
	MULTIPLE_BACKGROUNDS_CHANGED(R.string.history_backgrounds_changed),
	FONT_CHANGED(R.string.history_font_changed),
	COLOR_CHANGED(R.string.history_color_changed),
	PROJECT_SETTINGS_CHANGED(R.string.history_project_settings_changed),
	ADD_PAGES(R.string.history_add_pages),
	REMOVE_PAGES(R.string.history_remove_pages),
	REMOVE_SINGLE_PAGE(R.string.history_remove_single_page),
	SWAP_PAGES(R.string.history_swap_pages),
	RESIZE_PAGE(R.string.history_resize_page),
	ROTATE_PROJECT_ORIENTATION(R.string.history_rotate_project_orientation),
	SET_DEFAULT_STAMP(R.string.history_set_default_stamp);

	private final int mTextRes;

	HistoryAction(int textRes) {
		mTextRes = textRes;
	}

	/**
	 * The action as the user reads it after "Undo: ".
	 */
	public String getDisplayedText(Context context) {
		return context.getString(mTextRes);
	}
}
