/*
 * Edits a calendar page by extending the shared page edit engine and delegating model changes to a
 * CalendarEditor. Color schemes and design styles become stylesheet updates for one group or for
 * every group; they run on a background task that returns the area ids to reload. A dropped design
 * document goes to setDesign for each target group. setDesign runs one change at a time under a
 * lock, applies the SVG template and a stylesheet, re-crops image areas, and rolls back on
 * failure; completion callbacks then record a history action and invalidate previews. The class
 * also reads a text style from the page's SVG areas, fixes the geometry of template areas, and
 * lays templates out against the bleed plane.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.edit;

import android.graphics.Color;

import com.brilaro.wdg.FontFamily;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.TextStyle;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.cewe.applib.calendar.ui.task.editor.adapter.AdapterCalendarColorSchemes;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.CWInternetErrorCallback;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDTransferableDesignStyle;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.calendar.CalendarEditor;
import de.brilaro.cewe.calendar.ProjectDocumentCalendar;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;
import de.brilaro.cewe.svg_designs.CalendarDesign;
import de.brilaro.cewe.svg_designs.CalendarDesignFactory;
import de.brilaro.cewe.svg_designs.Design;
import de.brilaro.cewe.svg_designs.collection.DesignCollection;
import de.brilaro.cewe.svg_designs.collection.DesignCollectionFactory;
import de.brilaro.cewe.svg_designs.collection.Stylesheet;
import de.brilaro.cewe.svg_designs.elements.DesignDocument;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.Vec2f;
import de.brilaro.svg.SVGDocument;
import de.brilaro.svg.SVGElement;
import de.brilaro.svg_binding.SVGInputBinding;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import std.Err;
import std.Optional;
import std.Result;
import std.concurrent.FlatLock;
import std.datasource.DS;

public class PEE_CeweCalendar extends PEE_Cewe {
	private CalendarEditor mModelEditor;
	private boolean addCopyrightToCalendars = true;
	/**
	 * Held for the whole of setDesign, so two design changes never overlap even when started from
	 * different threads.
	 */
	private FlatLock setDesignLock = new FlatLock();

	public PEE_CeweCalendar(UIController controller, ImageController imageController, int page, float pxPerScreenPixel, AreaHelper areaHelper,
							CalendarEditor modelEditor, SnapController snapController,
							ImagePreviewsCallbacks imagePreviewsCallbacks) {
		super(controller, controller.getGraphicsForEngines(), imageController, page, pxPerScreenPixel, areaHelper, snapController, imagePreviewsCallbacks);
		mModelEditor = modelEditor;
		CWMCustomization customization = controller.getCEWE().getModule(CWMCustomization.class);
		addCopyrightToCalendars = !customization.isCustPixum()
				&& !customization.isCustKruidvat();
	}

	@Override
	protected ListenableFuture<List<String>> setBackground(Object background, RectF bounds) {
		// Runs off the calling thread. Each accepted background type yields a stylesheet name and
		// an all-pages flag; any other type throws inside the task, so the returned future fails.
		return GCD.submit("setBackground", () -> {
			String stylesheet;
			boolean allGroups;
			if (background instanceof AdapterCalendarColorSchemes.BackgroundColorScheme) {
				AdapterCalendarColorSchemes.BackgroundColorScheme colorScheme = (AdapterCalendarColorSchemes.BackgroundColorScheme) background;
				stylesheet = colorScheme.getName();
				allGroups = colorScheme.isForAllPages();
			} else if (background instanceof DnDTransferableDesignStyle.DesignStyleBackground) {
				DnDTransferableDesignStyle.DesignStyleBackground designStyleBackground =
						(DnDTransferableDesignStyle.DesignStyleBackground) background;
				stylesheet = designStyleBackground.stylesheet();
				allGroups = designStyleBackground.isForAllPages();
			} else {
				throw new RuntimeException("invalid type for background, only BackgroundScheme and" +
						"DnDTransferableDesignStyle.DesignStyleBackground are valid");
			}

			boolean markUnchangedAsDestroyed = false;
			// Only an all-pages change invalidates every group's preview below; a single-page
			// change leaves preview invalidation to the caller.
			if (allGroups) {
				mModelEditor.updateStyleSheetForAllGroups(stylesheet);
				markUnchangedAsDestroyed = true;
			} else {
				mModelEditor.updateStyleSheet(getProjectGroupId(), stylesheet);
			}

			// Every area id of every group is returned, even when only the current group's
			// stylesheet changed. The caller reloads from this list.
			List<String> areasToReload = new ArrayList<>();
			for (Group g : getData().getGroups()) {
				if (markUnchangedAsDestroyed) {
					onPreviewInvalidated(g.getId());
				}
				for (Area a : g.getSortedAreas()) {
					areasToReload.add(a.getId());
				}
			}
			clearPlaneMark();
			if (mListenerOnDesignDocument != null) {
				// The listener is notified on the main thread, after the model update, so it sees
				// the new stylesheet already in place.
				main.runLater(() -> mListenerOnDesignDocument.onStyleApplied(stylesheet));
			}
			return areasToReload;
		});
	}

	static TextStyle extractTextStyle(SVGElement svgElement) {
		// Only text elements carry a font; any other tag yields null so the visitor keeps looking.
		if (!svgElement.tag().equals("text")) {
			return null;
		}

		ITypeface render = null;
		// Families are tried in the element's listed order, and the first one with a medium-weight
		// upright typeface wins. If none resolves, there is no style.
		for (String name : svgElement.fontFamilies()) {
			FontFamily fontFamily = AndroidGraphics.getInstance().getFontManager().getFontFamily(name);
			if (fontFamily != null) {
				ITypeface bold = fontFamily.getTypeface(FontStyle.Weight.MEDIUM_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT);
				if (bold != null) {
					render = bold;
					break;
				}
			}
		}

		if (render == null) {
			return null;
		}
		float[] fillColor = svgElement.fillColor();

		// The fill components are taken as floats from 0 to 1 in RGBA order and scaled to 0–255
		// with truncation. For example, {1, 0.5, 0, 1} becomes argb(255, 255, 127, 0).
		int color = Color.argb((int) (fillColor[3] * 255), (int) (fillColor[0] * 255), (int) (fillColor[1] * 255),
				(int) (fillColor[2] * 255));

		// The size is a fixed 18 dip, whatever size the SVG declares.
		return new TextStyle(render, color, Scalar.UnitLength.length(18, Scalar.UnitLength.DIP));
	}

	@Override
	public TextStyle getTemplateFontConfig() {
		try {
			List<Area> sortedAreas = getGroup().getSortedAreas();
			// Areas are visited in sorted order, skipping those without a non-empty SVG. The first
			// area whose SVG reads without throwing decides the result, even when that result is
			// null.
			for (Area a : sortedAreas) {
				if (!a.hasAbstraction(AreaSVG.class)) {
					continue;
				}
				AreaSVG abs = a.getAbstraction(AreaSVG.class);
				if (abs.isEmpty()) {
					continue;
				}

				try {
					return DS.read(getVFSPool(), abs.getSVG(), (InputStream is) -> {
						// An AtomicReference lets the visitor lambda store the first style it
						// finds; later elements return early once it is set.
						AtomicReference<TextStyle> style = new AtomicReference<>();
						try (SVGDocument doc = new SVGDocument(is)) {
							// The area's own stylesheet is applied when present, otherwise only
							// the document's stylesheets, so the colors read below match what is
							// rendered.
							if (abs.getStyleSheet() != null) {
								doc.applyStylesheets(new SVGInputBinding(getVFSPool()), abs.getStyleSheet().toString());
							} else {
								doc.applyStylesheets(new SVGInputBinding(getVFSPool()));
							}
							doc.visitElements(svgElement -> {
								if (style.get() != null) {
									return;
								}
								TextStyle extracted = extractTextStyle(svgElement);
								if (extracted != null) {
									style.set(extracted);
								}
							});
						}
						return Result.ok(style.get());
					}).get();
				} catch (Throwable t) {
					// ignored, continue with the next area
				}
			}

		} catch (Throwable t) {
			Log.e(getClass(), t);
		}
		return null;
	}

	@Override
	protected void onSetTemplate(String[] pIds) {
		super.onSetTemplate(pIds);
		ProjectDocument data = getData();
		// Template areas get a fixed position, size and rotation, but their content and the area
		// itself stay removable.
		for (String pId : pIds) {
			Area a = data.getArea(pId);
			a.getMarkerHelper().setFixedRotation(true);
			a.getMarkerHelper().setFixedTopLeft(true);
			a.getMarkerHelper().setFixedWidthHeight(true);
			a.getMarkerHelper().setFixedRemovalArea(false);
			a.getMarkerHelper().setFixedRemovalContent(false);
		}
	}

	private List<ToApply> getGroupsToApply(ViewDragTargets.DropSection where) {
		List<ToApply> toApplies = null;
		// Current page targets only the current group; all pages targets every group except the
		// cover. Both use the SinglePageCut plane. Any other section returns null.
		switch (where) {
			case APPLY_TO_CURRENT_PAGE:
				toApplies = new LinkedList<>();
				toApplies.add(new ToApply(getGroup().getId(), PlaneType.SinglePageCut));
				break;
			case APPLY_TO_ALL_PAGES:
				toApplies = new LinkedList<>();
				for (Group g : getData().getGroups()) {
					//nicht auf die Cover Seite dürfen Backgrounds angewendet werden
					if (g.getId().equals(GroupId.Cover)) {
						continue;
					}
					toApplies.add(new ToApply(g.getId(), PlaneType.SinglePageCut));
				}
				break;
		}
		return toApplies;
	}

	private List<ToApply> getToAppliesForContent(Object source) {
		List<ToApply> effectiveToApply = null;
		// Backgrounds only mark the cut plane and return null, so setContent hands them to the
		// superclass; design documents target the current page.
		if (source instanceof AbsAdapterBackgrounds.IBackground) {
			markPlane(getGroup().getPlane(PlaneType.SinglePageCut));
		} else if (source instanceof DesignDocument) {
			effectiveToApply = getGroupsToApply(ViewDragTargets.DropSection.APPLY_TO_CURRENT_PAGE);
		}
		// The pending drop section is cleared so it does not carry over to the next drop.
		mSetContentSection = null;
		return effectiveToApply;
	}

	/**
	 * Applies a design document to the current page. Any other content is handled by the super class.
	 *
	 * @return true if handled, else false
	 */
	@Override
	public boolean setContent(Object source, Vec2f dropTarget, IProjectEditEngine.OnSetContentListener listener) {
		if (source instanceof AbsAdapterBackgrounds.IBackground) {
			markPlane(getGroup().getPlane(PlaneType.SinglePageCut));
		}
		List<ToApply> effectiveToApply = getToAppliesForContent(source);
		// A null list means this class does not handle the source. Only a design document gets
		// past this check, which makes the cast below hold.
		if (effectiveToApply == null) {
			return super.setContent(source, dropTarget, listener);
		}

		DesignDocument designDocument = ((DesignDocument) source);
		if (mListenerOnDesignDocument != null) {
			mListenerOnDesignDocument.onDesignDocument(designDocument);
		}
		// The resources factory is resolved once as the dependency and shared by every target. An
		// interrupt marks that target as failed (false) instead of throwing.
		Future result = applyToEachWithDependency(() -> AbsApplicationCewe.getCeweResources(mController.getContext()),
				(dep, toApply) -> {
					try {
						setDesign(dep, toApply.group, designDocument);
					} catch (InterruptedException e) {
						return false;
					}
					return true;
				}, effectiveToApply);
		// The future cannot be cancelled, and its progress shows with no delay.
		ListenableFuture<Boolean> future = DefaultFutureManager.getInstance(mController.getContext()).prepare(result)
				.setCancelable(false)
				.setProgressDelay(0)
				.attach();
		future.addCallback(getApplicationCallback(source, listener, effectiveToApply));
		future.addCallback(new FutureCallback<Boolean>() {
			@Override
			public void onSuccess(Boolean aBoolean) {
				if (mListenerOnDesignDocument != null) {
					mListenerOnDesignDocument.onDesignDocumentSet(designDocument);
				}
			}

			@Override
			public void onFailure(Throwable throwable) {

			}
		});
		// Returns true as soon as the work is scheduled; the result arrives through the callbacks.
		return true;
	}

	private FutureCallback<Boolean> getApplicationCallback(Object source, IProjectEditEngine.OnSetContentListener listener,
														   List<ToApply> effectiveToApply) {
		return new FutureCallback<Boolean>() {
			@Override
			public void onSuccess(Boolean aBoolean) {
				mController.post(PEE_CeweCalendar.this::dispatchOnDirtyObjectsAll);
				// More than one target group is recorded as a multiple-backgrounds change; one
				// group is recorded as a plain set-content action.
				if (effectiveToApply.size() > 1) {
					if (listener != null) {
						listener.onSetContent(Optional.none(), HistoryAction.MULTIPLE_BACKGROUNDS_CHANGED);
					}
				} else {
					if (listener != null) {
						listener.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
					}
				}
				// Previews are invalidated only on success, and only for the groups that were
				// targeted.
				for (ToApply toApply : effectiveToApply) {
					onPreviewInvalidated(toApply.group);
				}
			}

			@Override
			public void onFailure(Throwable throwable) {
				// On failure the dirty dispatch and listener still run, so the UI refreshes to the
				// rolled-back model, but no preview is invalidated.
				mController.post(PEE_CeweCalendar.this::dispatchOnDirtyObjectsAll);
				if (listener != null) {
					listener.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
				}
			}
		};
	}

	private synchronized CalendarDesign getDesign(CWResourcesFactory resourceFactory, String stylesheetName)
			throws InterruptedException, Design.LoadException, Err.ErrException {
		// must not be called from main
		main.assertNotInMain();

		// Blocks until the design definition for this stylesheet name is looked up, turning a
		// failed lookup into a thrown exception.
		DesignsProvider.DesignDefinition designDefinition = resourceFactory.getDlcManager()
				.getDesign(stylesheetName).await().getOrThrow(Err::asException);

		return CalendarDesignFactory.createCalendarDesign(resourceFactory.getResources(), stylesheetName, designDefinition.getDesignId());

	}

	public void setDesign(CWResourcesFactory resourceFactory, GroupId group, DesignDocument document) throws InterruptedException {
		// Only one design change runs at a time. A call made while another is running waits for
		// it. The change runs on the calling thread: the caller (applyToEachWithDependency) holds
		// the data's monitor, which a task on another thread would wait for. So this method
		// returns once the design is applied, or rolled back with the failure thrown.
		setDesignLock.lock();
		// Wrapped in a Callable so the body may throw checked exceptions such as IOException from
		// re-cropping. It is called directly below, on this thread.
		Callable<Object> change = () -> {
			ProjectDocumentCalendar data = (ProjectDocumentCalendar) getData();

			mModelEditor.setDocument(data);
			// The group's current stylesheet is read before the template is applied, so the group
			// keeps its old stylesheet after the change.
			String oldStylesheet = CalendarEditor.getStylesheet(data, group);

			synchronized (getData()) {
				ProjectDocumentCalendar.DesignEntry backup = data.getDesign(group);
				try {
					ProjectDocumentCalendar.DesignEntry designEntry = new ProjectDocumentCalendar.DesignEntry(document.getDesignElementId(),
							document.getFilePath().toString());
					Design design = document.getDesign();

					if (!(design instanceof CalendarDesign)) {
						throw new RuntimeException("PEE_CeweCalender only works with CalendarDesigns");
					}

					mModelEditor.applySvgTemplateToGroup(getProject().getData(), group,
							designEntry);

					String stylesheetToUse = oldStylesheet;
					// A group with no stylesheet yet gets the default stylesheet of the design
					// collection. That collection's id is the design element id parsed as an
					// integer; a non-numeric id throws and triggers the rollback.
					if (oldStylesheet == null) {
						DesignCollection dcol = DesignCollectionFactory.load(resourceFactory, Integer.parseInt(document.getDesignElementId()))
								.getOrThrow(err -> new RuntimeException("failed to load collection", err.asException()));

						Optional<Stylesheet> defaultStylesheet = dcol.getDefaultStylesheet();
						Stylesheet defaultStylesheet1 = defaultStylesheet.get();
						stylesheetToUse = defaultStylesheet1.getFileName();
					}

					mModelEditor.updateStyleSheet(group, stylesheetToUse);
					// Re-sets the model from the editor's document so views pick up both the
					// template and the stylesheet change.
					mModelEditor.setModel(mModelEditor.getDocument());

					// when changing a design in cwprj, we have to scale/crop image areas newly,
					// otherwise the image may no longer fill the area
					for (Area a : getData().getGroup(group).getSortedAreas()) {
						scaleCropCenterAreaImage(a);
					}

					dispatchOnDirtyObjectsAll();
				} catch (Throwable t) {
					// The rollback restores the backed-up design entry, shows an error dialog on
					// the UI thread, resets the model, and rethrows so the caller counts this
					// group as failed.
					data.setDesign(0, backup);
					mController.post(() -> Dlg.fixShowError(mController.getContext(), new Err(new Throwable(), t),
							Optional.some(new DefaultSourceNameProvider()),
							Optional.some(new CWInternetErrorCallback(mController))));
					mModelEditor.setModel(mModelEditor.getDocument());

					throw t;
				}
			}
			return null;
		};

		try {
			change.call();
		} catch (InterruptedException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			setDesignLock.unlock();
		}
	}

	private void scaleCropCenterAreaImage(Area a) throws IOException {
		// Only non-empty image areas without alternative production content are re-cropped. Their
		// image is scaled to fill the area and cropped around its center, using the image size
		// reported by the preview callbacks.
		if (a.hasAbstraction(AreaImage.class)) {
			if (a.getMarkers().get(Markers.Namespace.AREA_ALTERNATIVE_PRODUCTION_CONTENT).getSize() == 0) {
				if (!a.getAbstraction(AreaImage.class).isEmpty()) {
					UtilWDYPPM.scale_cropCenter(mImagePreviewsCallbacks.getImageSizeOf(a), a.getAbstraction(AreaImage.class));
				}
			}
		}
	}

	@Override
	public boolean setContent(Object source, ISelectionFilter selectionFilter, IProjectEditEngine.OnSetContentListener listener) {
		// Backgrounds mark the current group's cut plane before the superclass applies them,
		// matching the drop-point overload.
		if (source instanceof AbsAdapterBackgrounds.IBackground) {
			markPlane(getGroup().getPlane(PlaneType.SinglePageCut));
		}
		return super.setContent(source, selectionFilter, listener);
	}

	@Override
	protected String[] setLayout(Template templatePackageBased, RectF templatePreview) {
		// The given preview rectangle is ignored; the layout is fitted to the inset of the current
		// group's SinglePageBleed plane.
		return super.setLayout(templatePackageBased, getData().getPlane(getProjectGroupId(), PlaneType.SinglePageBleed).getInset().asRectF());
	}
}
