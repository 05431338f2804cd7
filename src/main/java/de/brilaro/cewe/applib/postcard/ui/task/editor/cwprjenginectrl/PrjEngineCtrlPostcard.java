/*
 * Adapts the abstract engine controller to postcards. It takes the artwork drawer and the product
 * preview engine from ProjectSpecifics, builds a fresh PRE_Cewe for rendering, and keeps one edit
 * engine whose background drop writes the production background of the side being shown.
 * getGroupsOrdered reads the editor's document to order the pages, image side first and then
 * address side. setAddress changes the address area under the document lock, then dispatches an
 * undo snapshot and invalidates.
 */
package de.brilaro.cewe.applib.postcard.ui.task.editor.cwprjenginectrl;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.postcard.PostcardEditor;
import de.brilaro.cewe.postcard.ProjectDocumentPostcard;
import de.brilaro.cewe.ppm.PostcardMarkupGenerator;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.wdyppm.v1.Address;
import de.brilaro.cewe.wdyppm.v1.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UID;
import de.brilaro.cewe.xtci.enums.AddressEnums;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import std.datasource.abstractions.dao.Id;
import java.util.ArrayList;
import de.brilaro.cewe.wdyppm.v1.Area;
import java.util.Collections;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;

/**
 * Engine controller of the postcard editor: the image side, then the address side with the
 * recipient's address.
 */
public class PrjEngineCtrlPostcard extends AbsPrjEngineCtrl<ProjectDocumentPostcard> {

	private final PostcardEditor mModelEditor;
	/**
	 * Created lazily by createProjectEditEngine and then reused, so every caller gets the same
	 * instance.
	 */
	private PEE_Cewe mPrjEditEngine;

	public PrjEngineCtrlPostcard(UIController<?> ctrl, CWProject<ProjectDocumentPostcard> prj, PostcardEditor editor, ImageController images) {
		super(ctrl, ctrl.getGraphicsForEngines(), prj, images, editor);
		// assigned before initEngines(), which reads it
		mModelEditor = editor;
		initEngines();
	}

	/**
	 * Writes the recipient's address into the address area, in the postcard's markup; an address
	 * the user entered or confirmed is no placeholder any more. The step can be undone.
	 */
	public void setAddress(ProjectDocument projectData, Address address, Locale locale, AddressEnums.Status status) {
		AreaHtmlWithAddress area = projectData.getArea(UID.ARTWORK_ADDRESS).getAbstraction(AreaHtmlWithAddress.class);
		String markup;
		try {
			// A markup failure is rethrown unchecked before the area is touched, so a failed call
			// leaves the document unchanged.
			markup = PostcardMarkupGenerator.getPostcardMarkup(mModelEditor.getResources(), address);
		} catch (Exception e) {
			throw new RuntimeException("failed to make the address markup", e);
		}
		// Address and placeholder flag are set together under the document's lock, the same lock
		// the background drop takes, so no code that synchronizes on the document sees one set
		// without the other.
		synchronized (projectData) {
			area.setAddress(address, markup);
			// The placeholder flag is true exactly when status is null, whatever the status value
			// otherwise.
			area.setPlaceholderAddress(status == null);
		}
		// The snapshot is dispatched after the area has changed, so it captures the new address;
		// invalidate() comes last.
		dispatchUndoSnapshot(HistoryAction.SET_CONTENT);
		invalidate();
	}

	@Override
	protected IArtworkDrawer createArtworkDrawer(float scaleCache) {
		// The drawer is built for the group currently shown, as returned by getCurrentPrjGrpId().
		return ProjectSpecifics.createArtworkDrawer(mController, mGraphics, mProject, getCurrentPrjGrpId());
	}

	@Override
	protected PEE_Cewe createProjectEditEngine(UIController uiCtrl, ImageController images, int prjMargin, float scaleCache, SnapController snapController) {
		// Only the first call builds the engine, and later arguments are ignored, so a changed
		// margin, scale cache or snap controller has no effect.
		if (mPrjEditEngine == null) {
			mPrjEditEngine = new PEE_Cewe(uiCtrl, mGraphics, images, prjMargin, scaleCache, mAreaHelper, snapController, mImagePreviewsCallbacks) {
			/**
			 * A background dropped on the page becomes the production background of the side shown.
			 */
			@Override
			protected ListenableFuture<List<String>> setBackground(Object background, com.brilaro.wdg.RectF plane) {
				// The drop runs on a GCD task named setBackground, and its future yields the ids
				// of the changed areas, always exactly one here.
				return GCD.submit("setBackground", () -> {
					Id uri = ((AbsAdapterBackgrounds.IBackground) background).getUri();
					ProjectDocument doc = getData();
					Group group = getGroup();
					// Finding and creating the area happen under the document lock, so two
					// concurrent drops cannot both add a background area.
					synchronized (doc) {
						Area bg = null;
						// The first area in sorted order that has a production background
						// abstraction is reused.
						for (Area a : group.getSortedAreas()) {
							if (a.hasAbstraction(AreaProductionBackground.class)) {
								bg = a;
								break;
							}
						}
						if (bg == null) {
							// Otherwise a new area goes into the NOUSER_0 subgroup and is sized to
							// the group's single-page bleed plane.
							bg = doc.addArea(group.getId(), SubGroupId.NOUSER_0, AreaType.ProductionBackground);
							bg.set(doc.getPlaneBounds(group.getId(), PlaneType.SinglePageBleed));
						}
						bg.getAbstraction(AreaProductionBackground.class).setBackground(uri);
						return new ArrayList<>(Collections.singletonList(bg.getId()));
					}
				});
			}
			};
		}
		return mPrjEditEngine;
	}

	@Override
	public PRE_Cewe createProjectRenderEngine(UIController ctrl, ImageController images) {
		return new PRE_Cewe(ctrl, images, mAreaHelper, mImagePreviews);
	}

	@Override
	protected IProductPreviewEngine createProductPreviewEngine(UIController controller, PRE_Cewe prjRenderer, CWProject<ProjectDocumentPostcard> project) {
		return ProjectSpecifics.createProductPreviewEngine(controller, prjRenderer, project);
	}

	@Override
	protected List<Group> getGroupsOrdered() {
		ProjectDocumentPostcard doc = mModelEditor.getDocument();
		// Arrays.asList gives a fixed-size list: index 0 is the image side and index 1 the address
		// side.
		return Arrays.asList(doc.getGroup(GroupId.ImageSide), doc.getGroup(GroupId.AddressSide));
	}
}
