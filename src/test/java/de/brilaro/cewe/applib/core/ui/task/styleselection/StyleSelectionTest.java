package de.brilaro.cewe.applib.core.ui.task.styleselection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.ui.task.PhotoselectionStepTest;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;
import de.brilaro.cewe.applib_book.overview.UIS_PhotobookOverview;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import std.datasource.abstractions.dao.DTId;

public class StyleSelectionTest extends AppStart {

	/** The list of the style page, once it shows a style. */
	static RecyclerView styles(UIController ui) {
		StyleSelectionView view = AppStart.findView(ui, StyleSelectionView.class);
		RecyclerView list = view == null ? null : AppStart.findView(view, RecyclerView.class);
		return list != null && list.isShown() && list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.previewView) != null ? list : null;
	}

	/**
	 * The photobook's style page, as the assistant routes to it: without internet it lists the
	 * style the app fetched at its start from the portal; the user's tap on it and Next make the
	 * book (no photos chosen) in that style.
	 */
	@Test
	public void theChosenStyleMakesTheBook() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		UIController ui = ProductFlow.up();

		// as the assistant's title page hands it on when the user chose no photos
		InfoAssistent settings = new InfoAssistent(1001);
		settings.setSelectedPhotos(new ArrayList<>());
		ProjectSpecifics.switchToPhotobookStyleChooser(ui, settings);
		assertTrue("no style listed", AppStart.runUntil(() -> styles(ui) != null));
		StyleSelectionPreviewView style = styles(ui).getChildAt(0).findViewById(R.id.previewView);
		// the style's preview: designs/elements/<style>/<format>_<n>.png in the resources
		String chosen = style.getCurrentStyle().get(DTId.class).get().getSegment(2);
		style.performClick();
		assertTrue("the tapped style is not marked", AppStart.runUntil(() -> PhotoselectionStepTest.marked(styles(ui).getChildAt(0))));
		AppStart.findView(ui, ViewButtonNavigationBottomBar.class).findViewById(R.id.next_button).performClick();

		assertTrue(AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_PhotobookOverview
				&& AbsApplicationCewe.getInstance(app).getWorkingProject(null) != null));
		ProjectDocumentBook doc = RunningApp.offMain(() -> (ProjectDocumentBook) AbsApplicationCewe.getInstance(app).getWorkingProject(null).getModel().get());
		assertEquals(chosen, doc.getDesignStyle());
	}
}
