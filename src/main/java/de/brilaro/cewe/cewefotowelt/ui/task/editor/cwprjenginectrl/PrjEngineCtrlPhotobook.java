/*
 * Photobook variant of the project engine controller: it builds the edit, touch, render and
 * preview engines around one shared BookEditor, and turns the touch engine's add, remove and
 * shuffle page actions into model edits. Each of those actions runs through runInWaitingDialog and
 * holds the document monitor while it edits the model, clears cached group ordering, fixes drawing
 * areas and records an undo snapshot. The artwork drawer and edit engine are created once and
 * reused. createProjectTouchEngine builds the edit engine before anything reads mPrjEditEngine.
 * Add, remove and shuffle button states are recomputed after page changes, group switches, undo
 * and redo.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl;

import android.content.Context;
import android.widget.Toast;

import com.brilaro.wdg.RectF;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.applib.core.utils.graphics.UtilRect;
import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.book.render.ArtworkDrawerPhotobook;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.edit.PEE_CewePhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PPE_CewePhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PRE_CewePhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.touch.PTE_CewePhotobook;
import de.brilaro.cewe.ppm.UtilEditor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaBorder;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;
import de.brilaro.core.concurrent.Forked;

import java.util.List;

import org.slf4j.LoggerFactory;

import std.concurrent.FlatLock;

public class PrjEngineCtrlPhotobook extends AbsPrjEngineCtrl<ProjectDocumentBook>
{
    /**
     * Receives page add and remove notifications; it is set only through setListener and stays
     * null until then.
     */
    private ListenerPrjEngineCtrlPhotobook mListener;
    private PTE_CewePhotobook mPrjTouchEngine;

    /**
     * The same editor is also handed to the superclass; every page operation here goes through it
     * and synchronizes on its document.
     */
    private final BookEditor mModelEditor;
    private PEE_CewePhotobook mPrjEditEngine;
    private ArtworkDrawerPhotobook mArtworkDrawerPhotobook;
    /**
     * Guards runInWaitingDialog so that a task only runs while this lock is held.
     */
    private FlatLock uiLock = new FlatLock();

    /**
     * mModelEditor is assigned before initEngines runs, so anything initEngines reaches in this
     * class sees a non-null editor.
     */
    public PrjEngineCtrlPhotobook(UIController ctrl, ImageController images, CWProject<ProjectDocumentBook> prj, BookEditor editor)
    {
        super(ctrl, ctrl.getGraphicsForEngines(), prj, images, editor);
        mModelEditor = editor;
        initEngines();
    }


    /**
     * Runs the task through WaitingDialog.forRunnable on the controller's context. Inside, the
     * task runs only when tryLocked obtains uiLock. It is dropped if waiting for the main thread
     * is interrupted.
     */
    private void runInWaitingDialog(final Runnable task)
    {
        WaitingDialog.forRunnable(getController().getContext(), false, null, () -> {

            // try to lock the instance, if by any means we recognize that this does not work, skip performing the operation
            uiLock.tryLocked(() -> {
                try
                {
                    // ensure any pending ui updates have been executed before running the task
                    main.ran(() -> {
                    });
                } catch (final InterruptedException ignore)
                {
                    // The task is skipped entirely, not retried, when the main-thread wait is
                    // interrupted.
                    return;
                }
                task.run();
            });
        });
    }

    /**
     * Callbacks for page list changes. onPageAdded gets the ids created by the add action,
     * onPageRemoved the ids dropped by the remove action, and onSinglePageRemoved the id passed to
     * removePrjGrp.
     */
    public interface ListenerPrjEngineCtrlPhotobook
    {
        void onPageAdded(List<GroupId> groupIds);

        void onPageRemoved(List<GroupId> groupIds);

        void onSinglePageRemoved(GroupId groupId);
    }


    /**
     * Finds the position of groupId in the ordered group list by linear search. Null, a missing
     * list or an id not found all give 0, which cannot be told apart from the first group.
     * Example: with the ordered list [A, B, C], C gives 2 and an unknown id gives 0.
     */
    protected int getGrpIndex(GroupId groupId)
    {
        if (groupId == null)
        {
            return 0;
        }
        List<GroupId> allGroupIdsOrdered = getGroupIdsOrdered();
        if (allGroupIdsOrdered != null)
        {
            for (int i = 0; i < allGroupIdsOrdered.size(); i++)
            {
                // Compares by reference with ==, not equals.
                if (allGroupIdsOrdered.get(i) == groupId)
                {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * The drawer is built on the first call only, using that call's scaleCache; later calls ignore
     * scaleCache and only update the group id when a current group exists.
     */
    @Override
    protected IArtworkDrawer createArtworkDrawer(float scaleCache)
    {
        if (mArtworkDrawerPhotobook == null)
        {
            mArtworkDrawerPhotobook = new ArtworkDrawerPhotobook(mGraphics, mController.getCEWE().getModule(CWMResources.class).getFactory(), mModelEditor, scaleCache);
            mArtworkDrawerPhotobook.setOnBackgroundPreparationFinished(() -> {
                // postInvalidate lets the view redraw after background preparation, whichever
                // thread reports it.
                getView(getController().getContext()).postInvalidate();
            });
        }
        if (getCurrentPrjGrpId() != null)
        {
            mArtworkDrawerPhotobook.setGroupId(getCurrentPrjGrpId());
        }
        return mArtworkDrawerPhotobook;
    }

    /**
     * Keeps the artwork drawer on the newly selected group. It also refreshes the shuffle buttons,
     * because their state depends on the current group.
     */
    @Override
    protected void dispatchOnChangedPrjGrpId(GroupId grpId)
    {
        super.dispatchOnChangedPrjGrpId(grpId);
        if (mArtworkDrawerPhotobook != null)
            mArtworkDrawerPhotobook.setGroupId(grpId);

        updateShuffleButtons();
    }

    /**
     * Responsible for creating the engines that aim to change content in the ProductionPreviewModel.
     */
    @Override
    protected PEE_CewePhotobook createProjectEditEngine(de.brilaro.cewe.applib.core.ui.UIController uiCtrl, ImageController images, int prjMargin, float scaleCache, SnapController selectionLayer)
    {
        // Cached after the first call. It is built with the artwork drawer at scale 0.4 and a
        // callback that refreshes the shuffle buttons.
        if (mPrjEditEngine == null)
        {
            mPrjEditEngine = new PEE_CewePhotobook(uiCtrl, images, prjMargin, scaleCache, mAreaHelper, mModelEditor, selectionLayer, mImagePreviewsCallbacks, (ArtworkDrawerPhotobook) createArtworkDrawer(0.4f), () -> {
                updateShuffleButtons();
            });
        }
        return mPrjEditEngine;
    }

    /**
     * Creates the touch engine and wires its add, remove and shuffle page actions.
     */
    @Override
    protected PTE_Cewe createProjectTouchEngine(Context context, ImageController images, int prjMargin, float scaleCache, SnapController selectionLayer)
    {
        // Must come first: updateLastPageButtons dereferences mPrjEditEngine, which this call
        // creates if needed.
        PEE_CewePhotobook pee = createProjectEditEngine(mController, images, prjMargin, scaleCache, selectionLayer);

        updateLastPageButtons();

        // Unlike the edit engine, a new touch engine is built on every call and replaces
        // mPrjTouchEngine.
        mPrjTouchEngine = new PTE_CewePhotobook(context, mGraphics, images, prjMargin, scaleCache, mAreaHelper, pee, selectionLayer, mImagePreviewsCallbacks);

        mPrjTouchEngine.setListenerOnClickAddPages(() -> {
            runInWaitingDialog(() -> {
                // Holding the document monitor keeps this edit from interleaving with movePrjGrp,
                // removePrjGrp or the other page actions.
                synchronized (mModelEditor.getDocument())
                {
                    // When no pages can be added the model is untouched, but the invalidate below
                    // is still scheduled.
                    if (mModelEditor.canAddPages())
                    {
                        try
                        {
                            List<GroupId> newGroupIds = mModelEditor.addPages();

                            // Update cached areas and group ordering
                            invalidateAreaCache();
                            clearGroupIdsOrdered();

                            // Fix drawing areas after update to model
                            AreaHelper.fixDrawingAreas(mModelEditor.getDocument());

                            // Update undo manager
                            dispatchUndoSnapshot(HistoryAction.ADD_PAGES);

                            // Notify ui handlers
                            if (mListener != null)
                            {
                                mListener.onPageAdded(newGroupIds);
                            }
                            updateLastPageButtons();
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                // show the new, empty pages
                main.runLater(this::invalidate);
            });
        });

        // Remove-pages handler: after removing, it jumps to the last double page before
        // invalidating the area cache and notifying the listener. It is the only page action here
        // that changes the current group.
        mPrjTouchEngine.setListenerOnClickRemPages(() -> {
            runInWaitingDialog(() -> {
                synchronized (mModelEditor.getDocument())
                {
                    if (mModelEditor.canRemovePages())
                    {
                        // Remove pages and update cached group ordering
                        List<GroupId> removedGroupIds = mModelEditor.removePages();
                        clearGroupIdsOrdered();

                        // Fix drawing areas after update to model
                        AreaHelper.fixDrawingAreas(mModelEditor.getDocument());

                        // Update undo manager
                        dispatchUndoSnapshot(HistoryAction.REMOVE_PAGES);

                        // Notify ui handlers
                        gotoPrjGrpId(mModelEditor.getLastDoublePage());
                        invalidateAreaCache();
                        if (mListener != null)
                        {
                            mListener.onPageRemoved(removedGroupIds);
                        }

                        updateLastPageButtons();
                    }
                }
            });
        });

        // The left flag selects the left or right page bleed plane to shuffle. Drawing-area
        // centers are captured before the shuffle and restored after it, so drawings stay where
        // they were on the page.
        mPrjTouchEngine.setListenerOnShufflePageLayout((left) -> {
            runInWaitingDialog(() -> {
                synchronized (mModelEditor.getDocument())
                {
                    try
                    {
                        Group group = mModelEditor.getDocument().getGroup(mCurrentPrjGrpId);
                        AreaHelper.DrawingAreasCenterInfos before = mAreaHelper.gatherDrawingAreaCenterInfos(group);

                        mModelEditor.shuffleLayout(getCurrentPrjGrpId(),
                                                   left ? PlaneType.LeftPageBleed : PlaneType.RightPageBleed,
                                                   mAreaHelper.createMatrixOperations(mImagePreviewsCallbacks)
                        );

                        // A failed restore is only logged, so the model fixes and undo snapshot
                        // still run.
                        try
                        {
                            mAreaHelper.restoreDrawingAreaCenters(before);
                        } catch (Exception e)
                        {
                            LoggerFactory.getLogger(getClass()).error("Error while restoring drawing area centers!", e);
                        }

                        // mPrjEditEngine is set at this point because createProjectTouchEngine
                        // created it before wiring this listener.
                        mPrjEditEngine.updateDrawingAreas(group);

                        AreaHelper.fixRefinedAreas(getData(), getCurrentPrjGrpId());
                        clearGroupIdsOrdered();

                        AreaHelper.fixDrawingAreas(mModelEditor.getDocument());

                        dispatchUndoSnapshot(HistoryAction.SET_CONTENT);
                        // To show changes
                        invalidate();
                    } catch (InterruptedException e)
                    {
                    }
                    // Runs after the try, so the buttons are refreshed even when the shuffle was
                    // interrupted.
                    updateShuffleButtons();
                }
            });
        });
        return mPrjTouchEngine;
    }


    /**
     * Carries the content of oldGroupId onto the layout of newGroupId. Each user area, drawing
     * areas excepted, is copied onto the first remaining new area of the same type, or onto a
     * newly added area. Production backgrounds are matched by left or right id. New user areas
     * left unmatched are then relocated within the single-page cut inset.
     */
    private void recreateLayout(GroupId oldGroupId, GroupId newGroupId)
    {
        // Get the ordered list of old and new areas of the user group
        List<Area> existingAreas = getData().getGroup(oldGroupId).getSubGroup(SubGroupId.USER()).getSortedAreas();
        List<Area> newAreas = getData().getGroup(newGroupId).getSubGroup(SubGroupId.USER()).getSortedAreas();
        RectF tmpBounds = new RectF();
        for (Area existingArea : existingAreas)
        {
            if (existingArea.hasAbstraction(AreaDrawing.class))
            {
                // skip scribbles
                continue;
            }
            // Takes the first area of equal type; removal further down ensures each new area is
            // matched at most once. Example: two old image areas against three new ones fill the
            // first two, and the third stays in newAreas for relocation.
            Area matchingArea = null;
            for (Area area : newAreas)
            {
                // find the old area type in the layout
                if (existingArea.getType() == area.getType())
                {
                    matchingArea = area;
                    break;
                }
            }

            Area newArea = matchingArea;
            // Areas added here are never in newAreas, so they are not passed to
            // relocateUnusedAreas.
            if (newArea == null)
            {
                // If the layout does not contain an area of the same type add it to the layout
                newArea = getData().addArea(newGroupId, SubGroupId.USER(), existingArea.getType());
            }
            existingArea.get(tmpBounds);
            newArea.set(tmpBounds);
            newArea.setRotation(existingArea.getRotation());

            // Html areas that receive old bounds are marked empty rather than keeping content.
            if (newArea.hasAbstraction(AreaHtml.class))
            {
                newArea.getAbstraction(AreaHtml.class).setEmpty(true);
            }

            // Remove matched areas from collection
            if (matchingArea != null)
            {
                newAreas.remove(matchingArea);
            }
            //copy border settings
            AreaBorder oldBorders = existingArea.hasAbstraction(AreaBorder.class) ? existingArea.getAbstraction(AreaBorder.class) : null;
            AreaBorder newBorders = newArea.hasAbstraction(AreaBorder.class) ? newArea.getAbstraction(AreaBorder.class) : null;
            BorderSettings oldBorderSettings = oldBorders != null ? oldBorders.getBorderSettings() : null;
            // When the old area has no border abstraction, null settings are passed to the new
            // border.
            if (newBorders != null)
            {
                newBorders.setBorderSettings(oldBorderSettings);
            }
        }

        //also copy background areas
        List<Area> backgroundAreas = getData().getGroup(oldGroupId).getSubGroup(SubGroupId.BACKGROUND()).getSortedAreas();
        List<Area> backgroundNewAreas = getData().getGroup(newGroupId).getSubGroup(SubGroupId.BACKGROUND()).getSortedAreas();

        for (Area existingArea : backgroundAreas)
        {
            if (existingArea.hasAbstraction(AreaDrawing.class))
            {
                // skip scribbles
                continue;
            }
            Area matchingArea = null;
            for (Area area : backgroundNewAreas)
            {
                // find the matching production background (left or right page) in the layout
                if (existingArea.hasAbstraction(AreaProductionBackground.class) && area.hasAbstraction(AreaProductionBackground.class))
                {
                    // Left and right production backgrounds are paired by a shared id substring,
                    // so a left background never maps onto a right one.
                    if ((existingArea.getId().contains("page_production_background_left_") && area.getId().contains("page_production_background_left_")) ||
                        (existingArea.getId().contains("page_production_background_right_") && area.getId().contains("page_production_background_right_")))
                    {
                        matchingArea = area;
                        break;
                    }
                }
            }
            Area newArea = matchingArea;
            if(newArea == null){
                newArea = getData().addArea(newGroupId, SubGroupId.BACKGROUND(), existingArea.getType());
            }
            existingArea.get(tmpBounds);
            newArea.set(tmpBounds);
            newArea.setRotation(existingArea.getRotation());

            //apply old values to background
            if (existingArea.hasAbstraction(AreaProductionBackground.class) && newArea.hasAbstraction(AreaProductionBackground.class))
            {
                AreaProductionBackground oldBackground = existingArea.getAbstraction(AreaProductionBackground.class);
                AreaProductionBackground newBackground =  newArea.getAbstraction(AreaProductionBackground.class);
                newBackground.setAlignment(oldBackground.getAlignment());
                newBackground.setBackground(oldBackground.getBackground());
                newBackground.setMulticolorFading(oldBackground.getMulticolorFading());
                newBackground.setMulticolorHue(oldBackground.getMulticolorHue());
                // Background rotation is copied only when set, otherwise the new background keeps
                // its own.
                if (oldBackground.getRotation() != null)
                {
                    newBackground.setRotation(oldBackground.getRotation());
                }
            }

            // Remove matched areas from collection
            if (matchingArea != null)
            {
                backgroundNewAreas.remove(matchingArea);
            }
        }

        // The inset of the SinglePageCut plane of the new group bounds where leftover areas may be
        // placed.
        Plane limitPlane = mModelEditor.getDocument().getPlane(newGroupId, PlaneType.SinglePageCut);
        UtilEditor.relocateUnusedAreas(mModelEditor.getDocument(), getProjectOrientation(), newAreas, UtilRect.asRectF(limitPlane.getInset().asRectF()), mImagePreviewsCallbacks, mAreaHelper.createMatrixOperations(mImagePreviewsCallbacks), newGroupId);

    }

    /**
     * Shows the delete_page string as a long toast on the controller's context.
     */
    private void showPageRemovedToast()
    {
        Toast.makeText(mController.getContext(), mController.getResources().getString(R.string.delete_page), Toast.LENGTH_LONG).show();
    }

    /**
     * Moves a page under the document monitor, then drops the cached ordering before recording the
     * undo snapshot.
     */
    @Override
    public void movePrjGrp(GroupId source, GroupId target)
    {
        synchronized (mModelEditor.getDocument())
        {
            mModelEditor.movePage(source, target);

            // Update cached group ordering
            clearGroupIdsOrdered();

            // Update undo manager
            dispatchUndoSnapshot(HistoryAction.SWAP_PAGES);
        }
    }

    /**
     * Removes one page. Whether it was the last group is decided before removal by reference
     * against the final ordered id. The current-group checks after removal use indices from the
     * refreshed ordering.
     */
    @Override
    public void removePrjGrp(GroupId index)
    {
        synchronized (mModelEditor.getDocument())
        {
            List<GroupId> grpIds = getGroupIdsOrdered();
            boolean last = index == grpIds.get(getGroupIdsOrdered().size() - 1);
            getCurrentPrjGrpId();

            try
            {
                mModelEditor.removePage(index);

                // Update cached group ordering
                clearGroupIdsOrdered();

                showPageRemovedToast();

                // Update undo manager
                dispatchUndoSnapshot(HistoryAction.REMOVE_SINGLE_PAGE);

                // A removed page that was not last keeps the current group and only redraws; if it
                // was last, the view steps back a group.
                if (!last && getGrpIndex(getCurrentPrjGrpId()) == getGrpIndex(index)) // Current page was removed
                {
                    invalidate();
                } else if (getGrpIndex(getCurrentPrjGrpId()) == getGrpIndex(index)) // Last page was removed
                {
                    gotoPrevPrjGrpId();
                }

                // The view matrix is reset after every successful removal.
                resetViewMatrix(false);

                mListener.onSinglePageRemoved(index);

            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * Undo replaces the project model, so the editor is pointed at the restored document before
     * the buttons are recomputed from it.
     */
    @Override
    protected void onUndone()
    {
        super.onUndone();
        mModelEditor.setDocument(getProject().getModel().get());
        updateLastPageButtons();
    }

    /**
     * Same as onUndone: rebinds the editor to the current model so later edits act on the restored
     * document.
     */
    @Override
    protected void onRedone()
    {
        super.onRedone();
        mModelEditor.setDocument(getProject().getModel().get());
        updateLastPageButtons();
    }

    /**
     * Pushes the editor's last double page and add/remove availability into the edit engine, then
     * refreshes the shuffle buttons.
     */
    private void updateLastPageButtons()
    {
        mPrjEditEngine.setLastPageGrpId(mModelEditor.getLastDoublePage());
        mPrjEditEngine.setBtnRemEnabled(mModelEditor.canRemovePages());
        mPrjEditEngine.setBtnAddEnabled(mModelEditor.canAddPages());
        updateShuffleButtons();
    }

    /**
     * Computes both shuffle buttons on a forked task. The left one (true) is off on DoublePage0,
     * the right one on the last double page, and each needs more than one layout for that page's
     * cut plane. Separate try blocks keep one side's failure from affecting the other; an error
     * disables that side and logs, an interrupt leaves it unchanged.
     */
    private void updateShuffleButtons()
    {
        Forked.forkRun(() -> {
            try
            {
                mPrjEditEngine.setBtnShufflePageLayoutEnabled(true,
                                                              getCurrentPrjGrpId() != GroupId.DoublePage0 &&
                                                              mModelEditor.isMoreThanOneLayoutAvailable(getCurrentPrjGrpId(), PlaneType.LeftPageCut)
                );
            } catch (InterruptedException ignored)
            {
            } catch (Exception e)
            {
                mPrjEditEngine.setBtnShufflePageLayoutEnabled(true, false);
                LoggerFactory.getLogger(getClass()).error("Could not update shuffle button!", e);
            }
            try
            {
                mPrjEditEngine.setBtnShufflePageLayoutEnabled(false,
                                                              getCurrentPrjGrpId() != mModelEditor.getLastDoublePage() &&
                                                              mModelEditor.isMoreThanOneLayoutAvailable(getCurrentPrjGrpId(), PlaneType.RightPageCut)
                );
            } catch (InterruptedException ignored)
            {
            } catch (Exception e)
            {
                mPrjEditEngine.setBtnShufflePageLayoutEnabled(false, false);
                LoggerFactory.getLogger(getClass()).error("Could not update shuffle button!", e);
            }
        });
    }

    /**
     * Ordering comes from the editor, called with true.
     */
    @Override
    protected List<Group> getGroupsOrdered()
    {
        return mModelEditor.getGroups(true);
    }

    public void setListener(ListenerPrjEngineCtrlPhotobook listener)
    {
        mListener = listener;
    }

    @Override
    protected IProductPreviewEngine createProductPreviewEngine(de.brilaro.cewe.applib.core.ui.UIController controller, PRE_Cewe prjRenderer, CWProject<ProjectDocumentBook> defaultValue)
    {
        return new PPE_CewePhotobook<ProjectDocumentBook>(controller, prjRenderer, defaultValue, mModelEditor);
    }

    @Override
    public PRE_Cewe createProjectRenderEngine(de.brilaro.cewe.applib.core.ui.UIController ctrl, ImageController images)
    {
        return new PRE_CewePhotobook(ctrl, images, mAreaHelper, mImagePreviews);
    }

    /**
     * Does nothing until the edit engine exists.
     */
    public void resizeContentIfNeeded(float viewWidth, float viewHeight, Group prjGrp)
    {
        if (mPrjEditEngine != null)
        {
            mPrjEditEngine.resizeContentIfNeeded(viewWidth, viewHeight, true, prjGrp);
        }
    }

    /**
     * Positions are computed before the matrices are saved for prevPrjGrp, so the saved matrices
     * reflect the new positions.
     */
    public void computeAreaPositions(float viewWidth, float viewHeight, Group prevPrjGrp)
    {
        if (mPrjEditEngine != null)
        {
            mPrjEditEngine.computeAreaPositions(viewWidth, viewHeight, prevPrjGrp);
            mPrjEditEngine.saveMatrices(prevPrjGrp);
        }
    }

    /**
     * Always true for photobooks.
     */
    @Override
    public boolean isEmptyDoublePageAppendedAfterPageDelete()
    {
        return true;
    }

    /**
     * Falls back to the base behavior until a touch engine exists. With focusArea it moves focus
     * to an area right of the book, otherwise it switches to the right page.
     */
    @Override
    public boolean trySwitchToNextSubgroup(boolean anim, boolean focusArea)
    {
        if (mPrjTouchEngine == null)
        {
            return super.trySwitchToNextSubgroup(anim, focusArea);
        }
        if (focusArea)
        {
            return mPrjTouchEngine.focusOnAreaRightOfBook(anim);
        } else
        {
            return mPrjTouchEngine.switchToRightPage(anim);
        }
    }

    /**
     * Mirror of trySwitchToNextSubgroup for the left side of the book.
     */
    @Override
    public boolean trySwitchToPrevSubgroup(boolean anim, boolean focusArea)
    {
        if (mPrjTouchEngine == null)
        {
            return super.trySwitchToPrevSubgroup(anim, focusArea);
        }
        if (focusArea)
        {
            return mPrjTouchEngine.focusOnAreaLeftOfBook(anim);
        } else
        {
            return mPrjTouchEngine.switchToLeftPage(anim);
        }
    }

    /**
     * Always true for photobooks.
     */
    @Override
    public boolean shouldShowStoryboardHints()
    {
        return true;
    }
}
