package de.brilaro.cewe.applib.card.ui.task.editor.engines;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.card.CardEditor;
import de.brilaro.cewe.card.ProjectDocumentCard;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;
import de.brilaro.cewe.svg_designs.CardDesign;
import de.brilaro.cewe.svg_designs.Design;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.core.concurrent.Forked;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.Err;
import std.datasource.abstractions.dao.Id;
import java.util.Collections;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;

/**
 * The edit engine of the card editor: besides photos and texts it takes a design from the design
 * picker, which replaces the card's former design on all its printed sides.
 */
public class PEE_CeweCard extends PEE_Cewe {

	/**
	 * What the card editor follows: model changes, undo steps and the design shown in the picker.
	 */
	public interface CardSpecificCallbacks {
		void onModelChanged();

		void makeUndoSnapshot(HistoryAction action);

		/**
		 * @param designId the design's folder in the resources
		 */
		void onDesignSet(Id designId);

		void selectDesignInPicker(Design d);

		void invalidateRenderEngine();
	}

	private final CardEditor mCardEditor;
	private CardSpecificCallbacks mCallbacks;

	public PEE_CeweCard(UIController controller, ImageController imageController, int outsideToolOffset, float density, AreaHelper areaHelper,
			SnapController snapController, ImagePreviewsCallbacks imagePreviewsCallbacks, CardEditor cardEditor) {
		super(controller, controller.getGraphicsForEngines(), imageController, outsideToolOffset, density, areaHelper, snapController, imagePreviewsCallbacks);
		mCardEditor = cardEditor;
	}

	public void setCardCallbacks(CardSpecificCallbacks callbacks) {
		mCallbacks = callbacks;
	}

	/**
	 * A background dropped on the page becomes the production background of the side shown.
	 */
	@Override
	protected ListenableFuture<List<String>> setBackground(Object background, com.brilaro.wdg.RectF plane) {
		return GCD.submit("setBackground", () -> {
			Id uri = ((AbsAdapterBackgrounds.IBackground) background).getUri();
			ProjectDocument doc = getData();
			Group group = getGroup();
			synchronized (doc) {
				Area bg = null;
				for (Area a : group.getSortedAreas()) {
					if (a.hasAbstraction(AreaProductionBackground.class)) {
						bg = a;
						break;
					}
				}
				if (bg == null) {
					bg = doc.addArea(group.getId(), SubGroupId.NOUSER_0, AreaType.ProductionBackground);
					bg.set(doc.getPlaneBounds(group.getId(), PlaneType.SinglePageBleed));
				}
				bg.getAbstraction(AreaProductionBackground.class).setBackground(uri);
				return new ArrayList<>(Collections.singletonList(bg.getId()));
			}
		});
	}

	/**
	 * Shows the card's present design in the picker; off the main thread, since the design may have
	 * to be read first.
	 */
	public void showDesignInPicker(GroupId group) {
		Forked.forkRunIgnoreInterrupt(() -> {
			if (mCallbacks != null && mCardEditor.groupHasDesign(group)) {
				Design design = mCardEditor.getDesign(group);
				main.runLater(() -> mCallbacks.selectDesignInPicker(design));
			}
		});
	}

	@Override
	public boolean setContent(Object o, ISelectionFilter filter, IProjectEditEngine.OnSetContentListener done) {
		if (o instanceof de.obberix.dlp.model.Design) {
			setDesign(String.valueOf(((de.obberix.dlp.model.Design) o).getDesignElementId()));
			return true;
		}
		return super.setContent(o, filter, done);
	}

	/**
	 * Puts the design on the card off the main thread: the former design's SVG areas go, the new
	 * design's SVGs and placeholders come on every printed side; then the editor is told.
	 */
	public void setDesign(String designElementId) {
		Forked.forkRunIgnoreInterrupt(() -> {
			CWResourcesFactory res = mController.getCEWE().getModule(CWMResources.class).getFactory();
			try {
				DesignsProvider.DesignDefinition def = res.getDlcManager().getDesign(designElementId).await().getOrThrow(Err::asException);
				CardDesign design = new CardDesign(res, def);
				ProjectDocumentCard doc = mCardEditor.getDocument();
				synchronized (doc) {
					List<GroupId> sides = new ArrayList<>();
					for (Group g : doc.getGroups()) {
						for (Area a : g.getSortedAreas()) {
							if (a.hasAbstraction(AreaSVG.class)) {
								doc.removeArea(a.getId());
							}
						}
						if (mCardEditor.isRealGroup(g.getId())) {
							sides.add(g.getId());
						}
					}
					design.applyToPPM(res, doc, sides.toArray(new GroupId[0]), getProject().getData());
					doc.setDesignElementId(designElementId);
				}
				Id designId = Id.create(res.getResources().getId(), def.getDesignPath());
				main.runLater(() -> {
					if (mCallbacks != null) {
						mCallbacks.makeUndoSnapshot(HistoryAction.SET_CONTENT);
						mCallbacks.onModelChanged();
						mCallbacks.onDesignSet(designId);
					}
				});
			} catch (Err.ErrException | Design.DesignException e) {
				LoggerFactory.getLogger(PEE_CeweCard.class).error("failed to put design {} on the card", designElementId, e);
			}
		});
	}
}
