/*
 * Adds a design picker bar to the shared card editor bars and maps each main tool to the elements
 * its dragged items may be dropped on. When the picker's callback finds no adapter, it installs
 * one and loads the designs for the card's article type on a worker thread, then hands them to the
 * adapter on the main thread. A tapped tile passes its design element id, as a string, to the card
 * edit engine, while selectDesign only marks a tile. setHideEditTools hides or shows tools from
 * three flags about a side.
 */
package de.brilaro.cewe.applib.card.ui.task.editor.bars;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.card.R;
import de.brilaro.cewe.applib.card.ui.task.editor.engines.PEE_CeweCard;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.ViewBarDnD;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterArea;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterPlane;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.svg_designs.Design;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.EditorSettings;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.core.concurrent.Forked;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.datasource.abstractions.dao.Id;

/**
 * The bars of the card editor: the common ones and the design picker, which lists the designs of
 * the card's article (a tap puts one on the card). The tools of a side follow what it allows.
 */
public class BarControllerCard extends AbsBarController {

	/**
	 * Empty marker class that identifies the picker's bar and its menu item.
	 */
	public static class TT_DesignPicker implements ViewBarTools.ToolType {
	}

	private final ViewBarDnD mBarDesigns;
	/**
	 * One adapter for the controller's lifetime; the designs and the marked id arrive in it later.
	 */
	private final DesignsAdapter mDesignsAdapter = new DesignsAdapter();

	public BarControllerCard(UIS_Editor editor, DnDViewLayer dndViewLayer, ViewBarTools viewTools, DnDContext dndContext, EditorSettings prefs) {
		super(editor, dndViewLayer, viewTools, dndContext, prefs);
		// The adapter check makes the designs load only once, even if the callback runs again; the
		// second callback does nothing.
		mBarDesigns = initBar(new ViewBarDnD(editor.getContext(), TT_DesignPicker.class, false, R.string.card_tool_designs), bar -> {
			if (bar.getAdapter() == null) {
				bar.setAdapter(mDesignsAdapter);
				loadDesigns();
			}
		}, () -> {
		});
	}

	/**
	 * The designs offered for the card's article, read off the main thread.
	 */
	private void loadDesigns() {
		// Runs on the controller's threads: first the article type from the card's article id,
		// then all designs of that type.
		Forked.forkInto(mThreads, () -> {
			try {
				CWResourcesFactory res = mEditor.getController().getCEWE().getModule(CWMResources.class).getFactory();
				String type = res.getArticleProvider().getArticleById(getData().getArticleIdAsInt()).getType();
				List<de.obberix.dlp.model.Design> designs = res.getDlcManager().getDLP().getAllDesigns(new DLCManager.DLP.GetAllDesigns(type));
				// Handed to the main thread because the adapter tells its views to redraw.
				main.runLater(() -> mDesignsAdapter.setDesigns(designs));
			} catch (InterruptedException e) {
				// the editor closed
			} catch (Exception e) {
				// Any other failure is logged, and the picker stays empty.
				LoggerFactory.getLogger(BarControllerCard.class).error("failed to read the card designs", e);
			}
		});
	}

	/**
	 * Marks the design in the picker.
	 *
	 * @param designId the design's folder in the resources
	 */
	public void selectDesign(Id designId) {
		// The id's last segment is compared with the tiles' design element ids; the call is posted
		// to the main thread, so it can be made from any thread.
		main.runLater(() -> mDesignsAdapter.select(designId.getLastSegment()));
	}

	public void selectDesign(Design design) {
		main.runLater(() -> mDesignsAdapter.select(design.getDesignElementId()));
	}

	/**
	 * A side that is not printed takes no photos, layouts, backgrounds or texts; a side of a design
	 * takes new texts only where its design allows them.
	 */
	public void setHideEditTools(boolean realGroup, boolean hasDesign, boolean allowsNewText) {
		mViewBarTools.setMenuItemHidden(TT_FilePicker.class, !realGroup);
		mViewBarTools.setMenuItemHidden(TT_Layouts.class, !realGroup || hasDesign);
		mViewBarTools.setMenuItemHidden(TT_Backgrounds.class, !realGroup || hasDesign);
		// && binds before ||, so texts are hidden for a side that is not printed or for a design
		// side that forbids new texts. With realGroup true, hasDesign true and allowsNewText
		// false, layouts, backgrounds and texts are hidden, while the file picker and design
		// picker stay.
		mViewBarTools.setMenuItemHidden(TT_Texts.class, !realGroup || hasDesign && !allowsNewText);
		mViewBarTools.setMenuItemHidden(TT_DesignPicker.class, !realGroup);
	}

	@Override
	protected ISelectionFilter getSelectionFilter(Class<? extends ViewBarTools.ToolType> mainToolType, GroupId prjGrpId, Transferable draggedItem) {
		if (mainToolType == TT_FilePicker.class) {
			return new SelectionFilterArea(AreaType.Image);
		}
		if (mainToolType == TT_Layouts.class || mainToolType == TT_Backgrounds.class) {
			return new SelectionFilterPlane(PlaneType.SinglePageCut);
		}
		if (mainToolType == TT_Texts.class) {
			return new SelectionFilterArea(AreaType.Html);
		}
		if (mainToolType == TT_Effects.class) {
			return new SelectionFilterArea(AreaType.Image).setIsEmptyPlaceholderAllowed(false);
		}
		if (mainToolType == TT_Refinements.class) {
			// Refinements need an HTML area that AreaHelper reports as refinable.
			return new SelectionFilterArea(AreaType.Html) {
				@Override
				public boolean appliesTo(Area value) {
					return super.appliesTo(value) && AreaHelper.canBeRefined(value);
				}
			};
		}
		// Any tool type not matched above throws.
		throw new UnsupportedOperationException();
	}

	private void applyDesign(de.obberix.dlp.model.Design design) {
		// If the edit engine is not a card engine, the tap changes nothing.
		Object engine = mEditor.getPrjEngineCtrl().getEngineEdit();
		if (engine instanceof PEE_CeweCard) {
			((PEE_CeweCard) engine).setDesign(String.valueOf(design.getDesignElementId()));
		}
	}

	/** The designs as named tiles; the card's design is marked. */
	private class DesignsAdapter extends BaseAdapter {
		private List<de.obberix.dlp.model.Design> mDesigns = new ArrayList<>();
		/**
		 * May be set before the designs arrive; the matching tile is marked once they load.
		 */
		private String mSelected;

		void setDesigns(List<de.obberix.dlp.model.Design> designs) {
			// Copied, so later changes to the caller's list do not reach the adapter.
			mDesigns = new ArrayList<>(designs);
			notifyDataSetChanged();
		}

		void select(String designElementId) {
			mSelected = designElementId;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mDesigns.size();
		}

		@Override
		public de.obberix.dlp.model.Design getItem(int position) {
			return mDesigns.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mDesigns.get(position).getDesignElementId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context ctx = parent.getContext();
			// A recycled view is reused only when it is a TextView.
			TextView v = convertView instanceof TextView ? (TextView) convertView : new TextView(ctx);
			de.obberix.dlp.model.Design d = getItem(position);
			int pad = UIProperties.GetPadding();
			v.setPadding(pad, pad, pad, pad);
			v.setGravity(Gravity.CENTER);
			v.setText(d.getName() != null ? d.getName() : String.valueOf(d.getDesignElementId()));
			// Compares the id's string form with the marked id; with none marked, no tile is
			// selected.
			v.setSelected(String.valueOf(d.getDesignElementId()).equals(mSelected));
			v.setBackgroundColor(v.isSelected() ? 0x33000000 : 0);
			// Set on every bind, so a recycled view applies the design it now shows.
			v.setOnClickListener(view -> applyDesign(d));
			return v;
		}
	}
}
