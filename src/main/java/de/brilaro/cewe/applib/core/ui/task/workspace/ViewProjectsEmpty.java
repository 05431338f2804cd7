/*
 * Shows one centred message with 24dp padding. The message is chosen once, in the constructor,
 * from the view mode, so showing another mode's message needs a new instance. setModel only stores
 * the row's model so it can be read back, and does not change the text.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

/**
 * The row the project list shows when it has no projects; its text depends on the list's view mode.
 */
public class ViewProjectsEmpty extends LinearLayout {
	private final AdapterProjects.ViewMode mViewMode;
	private final TextView mText;
	private ViewModel mModel;

	public ViewProjectsEmpty(Context context, AdapterProjects.ViewMode viewMode) {
		super(context);
		mViewMode = viewMode;
		setGravity(Gravity.CENTER);
		int pad = UIProperties.dipToPix(24);
		setPadding(pad, pad, pad, pad);
		mText = new TextView(context);
		mText.setGravity(Gravity.CENTER);
		// ONLINE gets the online message, and every other mode gets the general one.
		mText.setText(mViewMode == AdapterProjects.ViewMode.ONLINE ? R.string.pm_no_projects_online : R.string.pm_no_projects);
		addView(mText);
	}

	public void setModel(ViewModel model) {
		mModel = model;
	}

	public ViewModel getModel() {
		return mModel;
	}
}
