/*
 * Connects the shared project engines to a creative print project whose pages are single page
 * groups. The edit engine sets a dropped background on the group the engine reports. The touch
 * engine built here carries the page buttons and the width handle. Adding, copying or removing a
 * page goes through changePages, which edits the document under its lock, moves to the resulting
 * page, redraws, records an undo step and tells the listener. Width drags resize the current page
 * as the finger moves and record one undo step when the drag ends, and the page list is rebuilt
 * from the editor's page count on each request.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl;

import android.content.Context;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.touch.PTE_CewePrintCreative;
import de.brilaro.cewe.printcreative.PrintCreativeEditor;
import de.brilaro.cewe.printcreative.ProjectDocumentCreativePrint;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * Engine controller of the creative print editor: one or more pages, each of which the user can
 * widen or narrow (size mode), copy, add and remove with the buttons of the touch engine.
 */
public class PrjEngineCtrlPrintCreative extends AbsPrjEngineCtrl<ProjectDocumentCreativePrint> {

	private final PrintCreativeEditor mModelEditor;
	private final CWProject<ProjectDocumentCreativePrint> mProject;
	/**
	 * Page buttons handed to each touch engine this controller creates.
	 */
	private final PTE_CewePrintCreative.ViewButtons mViewButtons;
	private PEE_Cewe mPrjEditEngine;
	/**
	 * Latest touch engine; each call of createProjectTouchEngine replaces it with a new one and
	 * registers its listeners again.
	 */
	private PTE_CewePrintCreative mPrjTouchEngine;
	/**
	 * Optional; every notification checks it for null, so it may stay unset or be cleared by
	 * passing null to setListener.
	 */
	private Listener mListener;

	public PrjEngineCtrlPrintCreative(UIController ctrl, ImageController images, CWProject<ProjectDocumentCreativePrint> prj,
			PrintCreativeEditor editor, PTE_CewePrintCreative.ViewButtons viewButtons) {
		super(ctrl, ctrl.getGraphicsForEngines(), prj, images, editor);
		// assigned before initEngines(), which reads them
		mModelEditor = editor;
		mProject = prj;
		mViewButtons = viewButtons;
		initEngines();
	}

	/**
	 * What the editor's views follow: the page count and the size mode.
	 */
	public interface Listener {
		void onPagesChanged();

		void onSizeModeChanged(boolean enabled);
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	@Override
	protected IArtworkDrawer createArtworkDrawer(float scaleCache) {
		return ProjectSpecifics.createArtworkDrawer(mController, mGraphics, mProject, getCurrentPrjGrpId());
	}

	@Override
	protected PEE_Cewe createProjectEditEngine(de.brilaro.cewe.applib.core.ui.UIController uiCtrl, ImageController images, int prjMargin, float scaleCache, SnapController selectionLayer) {
		// Only the first call builds the engine; later calls return the cached one.
		if (mPrjEditEngine == null) {
			mPrjEditEngine = new PEE_Cewe(uiCtrl, mGraphics, images, prjMargin, scaleCache, mAreaHelper, selectionLayer, mImagePreviewsCallbacks) {
				/**
				 * A background dropped on the page becomes its production background.
				 */
				@Override
				protected ListenableFuture<List<String>> setBackground(Object background, RectF plane) {
					// Runs as a GCD task named setBackground; the future completes with the list
					// of strings the editor returns.
					return GCD.submit("setBackground", () -> {
						Id uri = ((AbsAdapterBackgrounds.IBackground) background).getUri();
						// getProjectGroupId() is read inside the task, so the group is the one
						// reported when the task runs.
						return mModelEditor.setProductionBackground(getProjectGroupId(), uri);
					});
				}
			};
		}
		return mPrjEditEngine;
	}

	/**
	 * The touch engine with the page buttons; their clicks and the width drags change the document.
	 */
	@Override
	protected PTE_Cewe createProjectTouchEngine(Context context, ImageController images, int prjMargin, float scaleCache, SnapController selectionLayer) {
		mPrjTouchEngine = new PTE_CewePrintCreative(context, prjMargin, scaleCache, mViewButtons, mAreaHelper, mModelEditor, selectionLayer, mImagePreviewsCallbacks);
		// Add ignores the id of the clicked page; the page shown afterwards is the id that addPage
		// returns.
		mPrjTouchEngine.setListenerOnClickPageAdd(groupId -> changePages(HistoryAction.ADD_PAGES, () -> mModelEditor.addPage()));
		// Copy duplicates the page whose button was clicked and then shows the id that copyPage
		// returns.
		mPrjTouchEngine.setListenerOnClickPageCopy(groupId -> changePages(HistoryAction.ADD_PAGES, () -> mModelEditor.copyPage(groupId)));
		// Remove records a REMOVE_SINGLE_PAGE step and always shows the first page,
		// GroupId.getSinglePage(0), afterwards.
		mPrjTouchEngine.setListenerOnClickPageRem(groupId -> changePages(HistoryAction.REMOVE_SINGLE_PAGE, () -> {
			mModelEditor.removePage(groupId);
			return GroupId.getSinglePage(0);
		}));
		mPrjTouchEngine.setListenerOnSize(new PTE_CewePrintCreative.ListenerOnSize() {
			@Override
			public void onSizeModeEnabled() {
				invalidate();
				if (mListener != null) {
					mListener.onSizeModeChanged(true);
				}
			}

			@Override
			public void onSizeWidthStart() {
			}

			@Override
			public void onSizeWidthSet(float width) {
				// the page follows the finger; the undo step is taken when the drag ends
				mModelEditor.setWidth(getCurrentPrjGrpId(), width);
				invalidate();
			}

			@Override
			public void onSizeWidthEnd() {
				// One RESIZE_PAGE step covers the whole drag, however many widths onSizeWidthSet
				// applied before it.
				dispatchUndoSnapshot(HistoryAction.RESIZE_PAGE);
			}

			@Override
			public void onSizeModeDisabled() {
				invalidate();
				if (mListener != null) {
					mListener.onSizeModeChanged(false);
				}
			}
		});
		return mPrjTouchEngine;
	}

	private interface PageChange {
		/**
		 * Performs one page change and returns the id of the page to show afterwards.
		 */
		GroupId apply();
	}

	/**
	 * Applies a change of the pages under the document's lock, shows the page it names and records
	 * an undo step.
	 */
	private void changePages(HistoryAction action, PageChange change) {
		GroupId show;
		// Only apply() runs while the document is locked; the page switch, redraw, snapshot and
		// listener call run after the lock is released.
		synchronized (mModelEditor.getDocument()) {
			show = change.apply();
		}
		gotoPrjGrpId(show, false);
		invalidate();
		// The snapshot is dispatched only after the change and the switch to its page.
		dispatchUndoSnapshot(action);
		if (mListener != null) {
			mListener.onPagesChanged();
		}
	}

	/**
	 * The pages in their order: Page0, Page1 ...
	 */
	@Override
	protected List<Group> getGroupsOrdered() {
		List<Group> groups = new ArrayList<>();
		// The count is read again on each pass; with a count of 3 the list holds pages 0, 1 and 2
		// in that order, and with 0 it is empty.
		for (int i = 0; i < mModelEditor.getGroupCount(); i++) {
			groups.add(mModelEditor.getDocument().getGroup(GroupId.getSinglePage(i)));
		}
		return groups;
	}

	@Override
	protected IProductPreviewEngine createProductPreviewEngine(de.brilaro.cewe.applib.core.ui.UIController controller, PRE_Cewe prjRenderer, CWProject<ProjectDocumentCreativePrint> project) {
		return ProjectSpecifics.createProductPreviewEngine(controller, prjRenderer, project);
	}
}
