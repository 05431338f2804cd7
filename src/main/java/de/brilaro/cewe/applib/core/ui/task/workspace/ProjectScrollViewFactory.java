package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.view.View;
import android.widget.BaseAdapter;

import de.brilaro.android.core.ui.mvw.ModView;

/**
 * Creates the scroll views the workspace pages list their projects in.
 */
public interface ProjectScrollViewFactory {

	AbsProjectScrollView create();

	/**
	 * A project list of one workspace page.
	 */
	interface AbsProjectScrollView {
		void setAdapter(BaseAdapter adapter);

		BaseAdapter getAdapter();

		ModView getModview();

		void clearSelection();

		/**
		 * The list as a view, to add it to a page.
		 */
		default View getThis() {
			return (View) this;
		}
	}
}
