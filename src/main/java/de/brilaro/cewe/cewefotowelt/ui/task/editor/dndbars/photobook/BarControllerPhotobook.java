/*
 * Controls the photobook editor's drag-and-drop tool bars and the two drop-target overlays for
 * layouts and backgrounds, whose sections are rebuilt on each show from which pages of the current
 * double page hold content. It chooses the selection filter for each tool type and counts image
 * areas per page of a double page. Text, background and refinement adapters are built on worker
 * threads, and the finished results are handed to the main thread. The text and background workers
 * block in isConstructed until setBookEditor has run, so setBookEditor must be called after
 * construction before those bars fill. Changing the project group reloads the text adapter and
 * rebinds the refinements.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.photobook;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.brilaro.wdg.RectF;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDEvent;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.android.views.UtilViewgroup;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterRefinements;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDEHandlerViewRefinementbar;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDIHandlerBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDIHandlerLayouts;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.ViewBarDnD;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterArea;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterPlane;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.applib.core.ui.task.editor.views.DropTargetBg;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets.DropSection;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets.ListenerViewDragTargets;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets.Section;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewRefinement;
import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.book.DesignStyleV2.PageProperties;
import de.brilaro.cewe.book.DesignStyleV2.exceptions.ApplicationException;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.adapter.AdapterPhotobookDesignStyleTexts;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.Orientation;
import de.brilaro.cewe.resources.designstyle.V2.model.Text;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.EditorSettings;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.lang.Predicate;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import std.datasource.abstractions.dao.Id;

public class BarControllerPhotobook extends AbsBarController {

	private AdapterRefinements mAdapterRefinements;
	private BookEditor mBookEditor;
	private AdapterPhotobookDesignStyleTexts mFontsAdapter;
	private LayoutProvider.LayoutFilterRef mLayoutFilterCache;
	private ViewDragTargets mViewDragTargetsLayouts;
	private ViewDragTargets mViewDragTargetsBackgrounds;
	/**
	 * Handle of the most recent text-adapter worker; each new setTextBarAdapter call kills the
	 * previous one before doing any work.
	 */
	Thread adapterInit;
	/**
	 * Acts both as the flag set by setBookEditor and as the monitor that isConstructed waits on.
	 */
	private volatile AtomicBoolean mConstructorFinished = new AtomicBoolean();
	/**
	 * Handle of the most recent background-adapter worker; the next createAdapterBackground call
	 * kills it.
	 */
	Thread mAdapterAdapter;

	public BarControllerPhotobook(final UIS_Editor mEditor, DnDViewLayer dndViewLayer,
	                              ViewBarTools viewTools, DnDContext dndContext, EditorSettings prefs) {
		super(mEditor, dndViewLayer, viewTools, dndContext, prefs);
		this.mEditor = mEditor;

		// initialize the TargetsView
		mViewDragTargetsLayouts = new ViewDragTargets(mEditor.getContext(), new Section(DropSection.APPLY_TO_LEFT_PAGE, createDrawableLeftPage(mEditor.getContext())),
				new Section(DropSection.APPLY_TO_ALL_PAGES, createDrawableAllPages(mEditor.getContext())),
				new Section(DropSection.APPLY_TO_RIGHT_PAGE, createDrawableRightPage(mEditor.getContext())));
		// Starts hidden; MyDragTargetsListener.onShow replaces these three initial sections with
		// ones that fit the current pages.
		mViewDragTargetsLayouts.setVisibility(View.INVISIBLE);
		// The listener keeps this view so that onShow rebuilds only this overlay's sections.
		mViewDragTargetsLayouts.setListener(new MyDragTargetsListener(mViewDragTargetsLayouts));
		mEditor.addExtraView(mViewDragTargetsLayouts);

		// initialize the TargetsView
		mViewDragTargetsBackgrounds = new ViewDragTargets(mEditor.getContext(), new Section(DropSection.APPLY_TO_LEFT_PAGE, createDrawableLeftPage(mEditor.getContext())),
				new Section(DropSection.APPLY_TO_ALL_PAGES, createDrawableAllPages(mEditor.getContext())),
				new Section(DropSection.APPLY_TO_RIGHT_PAGE, createDrawableRightPage(mEditor.getContext())));

		// Built the same way as the layout overlay, but only this one gets its own drag-and-drop
		// import in setupDnD.
		mViewDragTargetsBackgrounds.setVisibility(View.INVISIBLE);
		mViewDragTargetsBackgrounds.setListener(new MyDragTargetsListener(mViewDragTargetsBackgrounds));
		mEditor.addExtraView(mViewDragTargetsBackgrounds);


		//hide some tools
		mEditor.addGroupIdChangeListener(prjGrpId -> {
			boolean isCover = prjGrpId == GroupId.Cover;

			mViewBarTools.setMenuItemHidden(TT_Refinements.class, !isCover);
			// hide its tools too
			if (!isCover && getLastOpenedOrOpeningBarType() == TT_Refinements.class) {
				close();
			}
		});
	}


	public void setBookEditor(BookEditor o) {
		mBookEditor = o;
		// mBookEditor is assigned before the flag is raised, so every thread woken from
		// isConstructed already sees the book editor.
		synchronized (this.mConstructorFinished) {
			this.mConstructorFinished.set(true);
			mConstructorFinished.notifyAll();
		}
	}


	@Override
	protected ISelectionFilter getSelectionFilter(Class<? extends ViewBarTools.ToolType> mainToolType, GroupId prjGrpId, Transferable draggedItem) {
		if (mainToolType == TT_FilePicker.class) {
			return new SelectionFilterArea(AreaType.Image);
		}
		if (mainToolType == TT_Layouts.class) {
			// Keeps plane types that are CUT and also LEFT or RIGHT, so a CUT FULL plane is
			// rejected, for example.
			return new SelectionFilterPlane(getData().getGroup(prjGrpId).filterPlaneTypes(new Predicate<PlaneType>() {
				@Override
				public boolean apply(PlaneType value) {
					// for Layouts allow left or right Cut pages
					return value.is(PlaneCategory.CUT) && value.is(PlaneCategory.LEFT) || value.is(PlaneCategory.CUT) && value.is(PlaneCategory.RIGHT);
				}
			}).toArray(new PlaneType[0]));
		}
		if (mainToolType == TT_Backgrounds.class) {
			// Cover: No left/right, instead just a FullPage, while all others have left/right pages.
			if (prjGrpId == GroupId.Cover) {
				return new SelectionFilterPlane(getData().getGroup(prjGrpId).filterPlaneTypes(new Predicate<PlaneType>() {
					@Override
					public boolean apply(PlaneType value) {
						// for the cover background allow full Cut pages
						return value.is(PlaneCategory.CUT) && value.is(PlaneCategory.FULL);
					}
				}).toArray(new PlaneType[0]));
			} else {
				return new SelectionFilterPlane(getData().getGroup(prjGrpId).filterPlaneTypes(new Predicate<PlaneType>() {
					@Override
					public boolean apply(PlaneType value) {
						// for Backgrounds allow left or right Cut pages
						return value.is(PlaneCategory.CUT) && value.is(PlaneCategory.LEFT) || value.is(PlaneCategory.CUT) && value.is(PlaneCategory.RIGHT);
					}
				}).toArray(new PlaneType[0]));
			}
		}
		if (mainToolType == TT_Texts.class) {
			return new SelectionFilterArea(AreaType.Html);
		}
		if (mainToolType == TT_Effects.class) {
			// Effects target image areas but exclude empty placeholders.
			return new SelectionFilterArea(AreaType.Image).setIsEmptyPlaceholderAllowed(false);
		} else if (mainToolType == TT_Refinements.class) {
			// Refinements narrow the HTML-area filter further to the areas AreaHelper.canBeRefined
			// accepts.
			return new SelectionFilterArea(AreaType.Html) {
				@Override
				public boolean appliesTo(Area value) {
					return super.appliesTo(value) && AreaHelper.canBeRefined(value);
				}
			};
		} else
			throw new UnsupportedOperationException();
	}


	/**
	 * Tests only the area's horizontal center against the page's left and right edges, strictly,
	 * and ignores vertical position; for example, left 100 and width 50 give center 125, which
	 * lies inside a page from 0 to 200 but not one from 0 to 120.
	 */
	public boolean isAreaInPlane(Area area, RectF pageInRawUnits) {
		float center = area.getLeft() + area.getWidth() / 2f;

		return pageInRawUnits.left < center && center < pageInRawUnits.right;
	}


	@Override
	public List<Integer> getCountAreaImage(GroupId group) {
		final List<Area> areas = getProject().getModel().get().getGroup(group).getSubGroup(SubGroupId.USER()).getSortedAreas();
		if (areas == null)
			return super.getCountAreaImage(group);


		// On DoublePage0 only images centered on the right page's bleed inset count.
		if (group.equals(GroupId.DoublePage0)) {
			Plane plane = getProject().getModel().get().getGroup(group).getPlane(PlaneType.RightPageBleed);
			int imgInPlane = 0;
			for (Area area : areas)
				if (area.hasAbstraction(AreaImage.class) && isAreaInPlane(area, plane.getInset().asRectF()))
					imgInPlane++;

			if (imgInPlane > 0) {
				List<Integer> l = new ArrayList<Integer>();
				l.add(imgInPlane);
				return l;
			}
		} else if (group.equals(mBookEditor.getLastDoublePage())) {
			Plane plane = getProject().getModel().get().getGroup(group).getPlane(PlaneType.LeftPageBleed);
			int imgInPlane = 0;
			for (Area area : areas)
				if (area.hasAbstraction(AreaImage.class) && isAreaInPlane(area, plane.getInset().asRectF()))
					imgInPlane++;
			if (imgInPlane > 0) {
				List<Integer> l = new ArrayList<Integer>();
				l.add(imgInPlane);
				return l;
			}
		} else {
			// Any other group splits the images into those centered on the left page and all the
			// rest; for example, three centered left and two elsewhere give [3, 2].
			Plane plane = getProject().getModel().get().getGroup(group).getPlane(PlaneType.LeftPageBleed);
			int imgInPlane = 0;
			int imgOutOfPlane = 0;
			for (Area area : areas)
				if (area.hasAbstraction(AreaImage.class)) {
					if (isAreaInPlane(area, plane.getInset().asRectF()))
						imgInPlane++;
					else
						imgOutOfPlane++;
				}

			// With no image areas at all, control falls through to the base implementation.
			if (imgInPlane + imgOutOfPlane > 0) {
				List<Integer> l = new ArrayList<Integer>();
				l.add(imgInPlane);
				l.add(imgOutOfPlane);
				return l;
			}

		}

		return super.getCountAreaImage(group);
	}

	@Override
	protected void setupDnD(View view) {
		setupDefaultDnd(view);
		// Layout import is active only while the layouts bar is the one last opened or opening.
		initDnDImport(view, new DnDIHandlerLayouts(mEditor.getPrjEngineCtrl()), () -> getLastOpenedOrOpeningBarType() == TT_Layouts.class);

		final DnDIHandlerBackgrounds dnh = new DnDIHandlerBackgrounds(mEditor.getPrjEngineCtrl());
		// The same background handler instance is passed for both handler parameters.
		mViewDragTargetsBackgrounds.initDnD(mDnDContext, dnh, dnh);


	}

	@Override
	public void hideToolInfos() {
		super.hideToolInfos();
	}

	String getRString(int res) {
		return mEditor.getController().getContext().getString(res);
	}

	CWProject<? extends ProjectDocument> getProject() {
		return mEditor.getProject();
	}

	/**
	 * Each call builds a new DropTargetBg with an empty inner text and a localized outer label, so
	 * every Section gets its own drawable.
	 */
	private Drawable createDrawableLeftPage(Context ctx) {
		final DropTargetBg dropTargetBmp = new DropTargetBg(ctx, R.drawable.uis_editor_left_page);
		dropTargetBmp.setInnerText("");
		dropTargetBmp.setOuterText(getRString(R.string.uiseditorbook_left_page));

		return dropTargetBmp;
	}


	private Drawable createDrawableRightPage(Context ctx) {
		final DropTargetBg dropTargetBmp = new DropTargetBg(ctx, R.drawable.uis_editor_right_page);
		dropTargetBmp.setInnerText("");
		dropTargetBmp.setOuterText(getRString(R.string.uiseditorbook_right_page));

		return dropTargetBmp;
	}


	private Drawable createDrawableAllPages(Context ctx) {
		final DropTargetBg dropTargetBmp = new DropTargetBg(ctx, R.drawable.uis_editor_calendar_color_scheme_all);
		dropTargetBmp.setInnerText("");
		dropTargetBmp.setOuterText(getRString(R.string.uiseditorcalendar_colorscheme_allpages));

		return dropTargetBmp;
	}


	/**
	 * Used as the single section shown while the cover is edited.
	 */
	private Drawable createDrawableCoverPage(Context ctx) {
		final DropTargetBg dropTargetBmp = new DropTargetBg(ctx, R.drawable.uis_editor_calendar_color_scheme_current);
		dropTargetBmp.setInnerText("");
		dropTargetBmp.setOuterText(getRString(R.string.uiseditorcalendar_colorscheme_thispage));

		return dropTargetBmp;
	}

	/**
	 * Used for the section that applies to the whole double page.
	 */
	private Drawable createDrawableThisPage(Context ctx) {
		final DropTargetBg dropTargetBmp = new DropTargetBg(ctx, R.drawable.uis_editor_photobook_color_scheme_double_page);
		dropTargetBmp.setInnerText("");
		dropTargetBmp.setOuterText(getRString(R.string.uiseditorcalendar_colorscheme_doublepage));

		return dropTargetBmp;
	}


	/**
	 * Looks up the design style by id, creates a filter option with its display name and fills in
	 * the layout collections for the current page; a DLCManagerException is logged and gives null,
	 * while InterruptedException propagates.
	 */
	FilterOptionPhotobook getFilterOptionForCurrentPage(String currentDesignStyle) throws InterruptedException {
		try {
			final CWMResources moduleRes = mEditor.getCEWE().getModule(CWMResources.class);
			DesignStyleV2 designStyle = moduleRes.getFactory().getDlcManager().getDesignStyle(currentDesignStyle);

			FilterOptionPhotobook filterOption = new FilterOptionPhotobook(this, designStyle.getDisplayName(), currentDesignStyle, null);

			filterOption.setLayoutCollections(filterOption.getLayoutCollectionsForCurrentPage(currentDesignStyle));

			return filterOption;

		} catch (DLCManager.DLCManagerException e) {
			Log.e(getClass(), e);
			return null;
		}

	}


	/**
	 * Blocks the calling thread until setBookEditor has raised the flag, re-checking it after
	 * every wakeup; it returns at once if the flag is already set, so calling it on the main
	 * thread before setBookEditor would block that thread.
	 */
	protected void isConstructed() throws InterruptedException {
		while (mConstructorFinished == null)
			Thread.sleep(1);

		synchronized (mConstructorFinished) {
			while (!mConstructorFinished.get())
				mConstructorFinished.wait();
		}
	}


	@Override
	public LayoutFilterDataProviderPhotobook createLayoutFilterDataProvider() {
		// Returns a new provider bound to this controller on every call.
		return new LayoutFilterDataProviderPhotobook(this);
	}

	@Override
	public UIS_Editor getEditor() {
		return mEditor;
	}


	public BookEditor getBookEditor() {
		return mBookEditor;
	}


	@Override
	public boolean onBackButtonPress() {
		// The backgrounds overlay gets the first chance to consume the back press, then the
		// layouts overlay; only if neither does is the base handler asked.
		if (mViewDragTargetsBackgrounds.onBackButtonPress())
			return true;

		if (mViewDragTargetsLayouts.onBackButtonPress()) {
			return true;
		}

		return super.onBackButtonPress();
	}


	/**
	 * Shared by both overlays; each instance rebuilds the sections of the view it was created
	 * with.
	 */
	protected class MyDragTargetsListener implements ListenerViewDragTargets {

		ViewDragTargets myView;


		public MyDragTargetsListener(ViewDragTargets v) {
			myView = v;
		}


		@Override
		public void onHide() {
			// Restores the plane marks that onShow hid.
			mEditor.getPrjEngineCtrl().showPlaneMarks(true);
		}


		@Override
		public void onShow(DnDEvent startingEvent) {
			// Hides plane marks while the overlay is up, then chooses sections from the emptiness
			// of the current group's left and right pages.
			mEditor.getPrjEngineCtrl().showPlaneMarks(false);
			boolean isLeftPageNotEmpty = !mBookEditor.isLeftPageEmpty(mEditor.getPrjEngineCtrl().getCurrentPrjGrpId());
			boolean isRightPageNotEmpty = !mBookEditor.isRightPageEmpty(mEditor.getPrjEngineCtrl().getCurrentPrjGrpId());

			List<Section> sections = new ArrayList<Section>(3);

			// The cover gets one "this page" section mapped to APPLY_TO_RIGHT_PAGE; otherwise,
			// with the left page filled and the right empty the sections are [left, all], with
			// both filled [left, current, all, right], and with both empty only [all].
			if (mEditor.getPrjEngineCtrl().getCurrentPrjGrpId().equals(GroupId.Cover)) {
				sections.add(new Section(DropSection.APPLY_TO_RIGHT_PAGE, createDrawableCoverPage(mEditor.getContext())));
			} else {
				//apply to left page
				if (isLeftPageNotEmpty) {
					sections.add(new Section(DropSection.APPLY_TO_LEFT_PAGE, createDrawableLeftPage(mEditor.getContext())));
				}

				//apply to current page
				if (isLeftPageNotEmpty && isRightPageNotEmpty) {
					sections.add(new Section(DropSection.APPLY_TO_CURRENT_PAGE, createDrawableThisPage(mEditor.getContext())));
				}

				sections.add(new Section(DropSection.APPLY_TO_ALL_PAGES, createDrawableAllPages(mEditor.getContext())));

				//apply to the right page
				if (isRightPageNotEmpty) {
					sections.add(new Section(DropSection.APPLY_TO_RIGHT_PAGE, createDrawableRightPage(mEditor.getContext())));
				}
			}

			// Setting new sections changes the overlay's content, so a layout pass is requested
			// and the editor's view order is reset afterwards.
			myView.setSections(sections);
			myView.requestLayout();

			mEditor.resetOrderOfViews();
		}

	}


	/**
	 * Synchronized so that reading the old worker handle and storing the new one cannot interleave
	 * between concurrent callers.
	 */
	synchronized protected void setTextBarAdapter() {
		final Thread adapterInit = this.adapterInit;
		this.adapterInit = Forked.forkInto(mThreads, new Runnable() {
			@Override
			public void run() {
				try {
					// The new worker first stops the previous one, so only the newest request can
					// post an adapter.
					Interrupt.killThread(adapterInit);
					isConstructed();
					// Polls every millisecond until a project group is set, because both
					// orientation lookups need it.
					while (getPrjGrpId() == null)
						Thread.sleep(1);

					ArrayList<Text> texts = new ArrayList<Text>();
					// Collects the text styles of the left page's orientation ruleset first, then
					// adds right-page texts that are not already present.
					Orientation left = PageProperties.findMatchingOrientation(getBookEditor().getDesignStyle(), getBookEditor().getDocument(),
							mEditor.getCEWE().getModule(CWMResources.class).getFactory(), getPrjGrpId(), PlaneType.LeftPageBleed);
					if (left != null && left.getEffectiveRuleset().getTexts() != null) {
						texts.addAll(left.getEffectiveRuleset().getTexts().getTexts());
					}

					Orientation right = PageProperties.findMatchingOrientation(getBookEditor().getDesignStyle(), getBookEditor().getDocument(),
							mEditor.getCEWE().getModule(CWMResources.class).getFactory(), getPrjGrpId(), PlaneType.RightPageBleed);
					if (right != null && right.getEffectiveRuleset().getTexts() != null) {
						for (Text text : right.getEffectiveRuleset().getTexts().getTexts()) {
							boolean insert = true;

							// check duplicates
							for (Text each : texts) {
								// A text counts as a duplicate when it is the same instance or its
								// XML string has the same hashCode as one already collected.
								if (each == text || each.getXml().hashCode() == text.getXml().hashCode()) {
									insert = false;
									break;
								}
							}
							if (insert) {
								texts.add(text);
							}
						}
					}

					// Sorts by font size ascending, for example 12 before 18; texts of equal size
					// keep their insertion order because Collections.sort is stable.
					Collections.sort(texts, new Comparator<Text>() {
						@Override
						public int compare(Text lhs, Text rhs) {
							float dpl = lhs.getFontSizeDp() - rhs.getFontSizeDp();
							if (dpl < 0) {
								return -1;
							} else if (dpl > 0) {
								return 1;
							} else {
								return 0;
							}
						}
					});
					// The adapter is built and initialised on the worker; only setAdapter is
					// posted to the controller's thread.
					final AdapterPhotobookDesignStyleTexts adapter = new AdapterPhotobookDesignStyleTexts(mEditor.getController(), texts);
					adapter.isInited();
					mEditor.getController().post(new Runnable() {
						@Override
						public void run() {
							mBarTextboxes.setAdapter(adapter);
						}
					});
				} catch (InterruptedException e) {
				} catch (ApplicationException e) {
					Log.e(getClass(), e);
				}
			}
		});

	}


	@Override
	protected void setupTextBar(Context ctx) {
		// The first callback passed to initBar reloads the text adapter, the second does nothing;
		// the adapter is also loaded once right away.
		mBarTextboxes = initBar(new ViewBarDnD(ctx, TT_Texts.class, false, R.string.pb_button_text_boxes), bar -> setTextBarAdapter(), () -> {
		});
		setTextBarAdapter();
		initDnDExport(TT_Texts.class, mBarTextboxes.getDraggableView(), mBarTextboxes, new DnDEHandlerDesignStyleText(mEditor.getContext(), mBarTextboxes));
	}


	@Override
	public void setProjectGroupId(GroupId prjGrpId) {
		super.setProjectGroupId(prjGrpId);
		setTextBarAdapter();
		if (mAdapterRefinements != null) {
			mAdapterRefinements.setGroup(getData().getGroup(prjGrpId));
			updateRefinementBar();
		}
	}


	/**
	 * Walks every view inside the refinements bar and rebinds each ViewRefinement to its same
	 * refinement with the current group's data; the visitor returns true for every node, and a
	 * null bar does nothing.
	 */
	public void updateRefinementBar() {
		if (mBarRefinements != null) {
			UtilViewgroup.visitAll(mBarRefinements, nDepth -> {
				if (nDepth instanceof ViewRefinement) {
					final ViewRefinement vr = ((ViewRefinement) nDepth);
					vr.setData(vr.getRefinement(), getData().getGroup(getPrjGrpId()));
				}
				return true;
			});
		}
	}


	@Override
	protected void initRefinementsDnDBar(final Context ctx, final UIS_Editor<?, ?, ? extends ProjectDocument, ?> e) {

		// The product check runs on a worker thread; the bar is built on the main thread only when
		// the product has refinements.
		Forked.forkRun(new Runnable() {
			@Override
			public void run() {
				// Only the project's first article id is checked, cast to Integer.
				final boolean noRefinementsAvailableForProduct = UtilProductInfo.getAvailableRefinements(ctx, (Integer) mEditor.getProject().getArticleIds().get(0)).isEmpty();
				if (noRefinementsAvailableForProduct) {
					return;
				}

				main.runLater(new Runnable() {
					@Override
					public void run() {
						// The adapter is created lazily, when the bar's callback runs and the bar
						// has no adapter yet.
						final ViewBarDnD bar = initBar(new ViewBarDnD(ctx, TT_Refinements.class, false, getResIdTitleRefinements()), barDnD -> {
							if (barDnD.getAdapter() == null) {
								initAdapterRefinements();
							}
						}, () -> {
						});
						// The extra Runnable refreshes the bound refinement views through
						// updateRefinementBar.
						initDnDExport(TT_Refinements.class, bar.getDraggableView(), bar, new DnDEHandlerViewRefinementbar(bar), new Runnable() {
							@Override
							public void run() {
								updateRefinementBar();
							}
						});
						mBarRefinements = bar;
						e.addDndBar(bar);
					}
				});
			}
		});
	}


	/**
	 * Posted to the main thread; it does nothing while mBarRefinements is still null, and it
	 * builds the adapter from the document's article id and the current group.
	 */
	private void initAdapterRefinements() {
		main.runLater(new Runnable() {
			@Override
			public void run() {
				if (mBarRefinements != null) {
					mAdapterRefinements = new AdapterRefinements(getContext(), mBookEditor.getDocument().getArticleIdAsInt(), getData().getGroup(getPrjGrpId()));
					mBarRefinements.setAdapter(mAdapterRefinements);
				}
			}
		});
	}


	@Override
	protected AbsAdapterBackgrounds createAdapterBackground() {
		final AbsAdapterBackgrounds bkAdapter = super.createAdapterBackground();
		final AdapterBackgrounds adapterBM = (AdapterBackgrounds) bkAdapter;
		final Thread adapterAdapter = mAdapterAdapter;
		mAdapterAdapter = Forked.forkInto(mThreads, new Runnable() {
			@Override
			public void run() {
				try {
					Interrupt.killThread(adapterAdapter);
					isConstructed();

					// Builds one Id in the "cw", "backgrounds" namespace for each required
					// background name of the design style.
					String[] strings = getBookEditor().getDesignStyle().gatherRequiredBackgrounds();
					ArrayList ids = new ArrayList<>(strings.length);
					for (String s : strings) {
						ids.add(Id.create("cw", "backgrounds", s));
					}

					// Both filter icons are loaded on the worker, and the main-thread code and
					// click listener reuse them.
					final Drawable filterOffImg = getContext().getResources().getDrawable(R.drawable.ic_action_filter_bright_crossed);
					final Drawable filterOnImg = getContext().getResources().getDrawable(R.drawable.ic_action_filter_bright);

					main.ran(new Runnable() {
						@Override
						public void run() {
							// For example, 0 or 1 required background shows the optional ones with
							// the filter-on icon, while 2 hides them and shows the filter-off
							// icon.
							adapterBM.showOptionalBackgrounds(ids.size() <= 1); // optional backgrounds are only shown right away if there is at most one required background
							adapterBM.insertMandatoryBackgrounds(ids);
							mBarBackgrounds.setAdapter(adapterBM);
							// The filter button appears only when the adapter is not reduced; each
							// click flips optional backgrounds on or off and swaps the icon to
							// match.
							if (!adapterBM.isReducedBackgrounds()) {
								mBarBackgrounds.showFilterButtonIfPresent();
								if (adapterBM.isShowingOptionalBackgrounds())
									mBarBackgrounds.setFilterButtonRes(filterOnImg);
								else
									mBarBackgrounds.setFilterButtonRes(filterOffImg);
								mBarBackgrounds.setListenerBtnFilter(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (!adapterBM.isShowingOptionalBackgrounds()) {
											adapterBM.showOptionalBackgrounds(true);
											mBarBackgrounds.setFilterButtonRes(filterOnImg);
										} else {
											adapterBM.showOptionalBackgrounds(false);
											mBarBackgrounds.setFilterButtonRes(filterOffImg);
										}
									}
								});
							}
						}
					});
				} catch (InterruptedException e) {
				}
			}
		});

		return adapterBM;
	}


	@Override
	public void updateBars() {
		updateRefinementBar();
	}
}
