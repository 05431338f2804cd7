package de.brilaro.cewe.applib.core.ui.task.editor.menubars;

import android.view.Gravity;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

/**
 * A menu bar for areas of one kind (T, the area's abstraction): buttons for what can be done with
 * the selected area; tapping the area again while the bar shows edits it.
 */
public abstract class AbsMenuBar<T> extends ViewMenuBar {

	/** Told by the bar when it is done and should close. */
	public interface MenuBarListener {
		void onClose();
	}

	protected final UIS_Editor mEditor;
	protected final UIController mController;
	protected final CWProject<? extends ProjectDocument> mProject;
	/** The area the bar is for (its T), set when the bar opens. */
	protected T mSelectedArea;
	private MenuBarListener mListener;

	public AbsMenuBar(UIS_Editor editor, CWProject<? extends ProjectDocument> project) {
		super(editor.getContext());
		mEditor = editor;
		mController = editor.getController();
		mProject = project;
	}

	public void setListener(MenuBarListener listener) {
		mListener = listener;
	}

	/** Adds a button (icon over title) and returns it for its click listener. */
	protected TextView addButton(int iconRes, int titleRes) {
		final TextView button = new TextView(getContext());
		button.setText(titleRes);
		button.setGravity(Gravity.CENTER);
		button.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
		final int padding = UIProperties.GetPadding();
		button.setPadding(padding, padding, padding, padding);
		addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		return button;
	}

	public void setSelectedArea(T area) {
		mSelectedArea = area;
	}

	/** Edits the selected area (the second tap on it). */
	protected abstract void edit();

	/** Asks the controller to close the bar. */
	protected void close() {
		if (mListener != null) {
			mListener.onClose();
		}
	}
}
