/*
 * Shows a photo-selection screen inside an assistant flow, with a file-selection view in a loading
 * frame above a bottom navigation bar. The InfoAssistent passed in is shared state: each selection
 * change reported through onNewSelection replaces its selected photos and refreshes the bar. When
 * a growing selection comes from a MaicEvent, that event's id is remembered. On Next, updateTitle
 * copies that event's name into the assistant inside a waiting dialog, then on the main thread the
 * current sub-view reacts and the flow moves forward to UIS_AssistentTitlePB with the same
 * InfoAssistent. The assistant, the remembered event id and the view state are kept in the saved
 * Bundle under "infoAssistent" and "lastMaicEventId".
 */
package de.brilaro.cewe.applib_book.AutogeneratorPhotoselection;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.utils.UtilBundle;
import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.maic.service.MaicService;
import de.brilaro.cewe.applib.core.maic.service.model.MaicEvent;
import de.brilaro.cewe.applib.core.maic.views.detail.MaicEventDetailControllerView;
import de.brilaro.cewe.applib.core.states.photoselection.album.INav_AlbumContentPhotoSelection;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.cewe.applib.core.ui.views.filepicker.AllSourcesAdapter;
import de.brilaro.cewe.applib.core.ui.views.filepicker.ViewAllPhotoSources;
import de.brilaro.cewe.applib.core.ui.views.filepicker.ViewNewFileSelection;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;
import de.brilaro.cewe.applib_book.assistent.photobook.UIS_AssistentTitlePB;
import de.brilaro.core.collections.Collections;
import de.brilaro.view_utils.ViewState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * Registers itself as the selection callback of mContent, so every selection change passes through
 * onNewSelection and keeps mInfoAssistent and the bottom bar in step.
 */
public class UIS_AutogeneratorPhotoselection extends AbsUIS implements AllSourcesAdapter.IChangeRunnable {
   private ViewButtonNavigationBottomBar mBottomBar;
   private LoadingFrame                  mFrame;
   /**
    * Its current sub-view decides whether the bar's "add more" info link is enabled and which view
    * reacts when Next is pressed.
    */
   ViewNewFileSelection                  mContent;
   private   InfoAssistent               mInfoAssistent;
   /**
    * Stays null until a selection grows through a MaicEvent; while it is null, updateTitle leaves
    * the title and name unchanged.
    */
   String                                mLastMaicEventId = null;

   public UIS_AutogeneratorPhotoselection(UIController controller, InfoAssistent infoAssistent) throws SwitchingException {
      super(controller, UIS_AutogeneratorPhotoselection.class.getName());
      this.setBackgroundColor(getController().getContext().getResources().getColor(R.color.white), false);
      View view = ViewGroup.inflate(getContext(), R.layout.uis_frame_with_bottombar, null);
      this.addView(view);

      getActionbarConfigurator().clear().setHierarchyUpAction(item -> goBackToPriorUIState()).apply();

      mInfoAssistent = infoAssistent;
      if (infoAssistent.getSelectedPhotos() == null) {
         infoAssistent.setSelectedPhotos(new ArrayList<>());
      }

      // mContent must exist before the first updateBottomBar call, since that call asks mContent
      // for its current view.
      mContent = new ViewNewFileSelection(getContext());
      mContent.setData(infoAssistent);

      mFrame = view.findViewById(R.id.frame_content);
      mBottomBar = view.findViewById(R.id.frame_bottom_bar);
      updateBottomBar();
      mContent.setContentChangeListener(v -> updateBottomBar());
      mBottomBar.setInfoClickListener(v -> mContent.goToSourceSelection());
      mBottomBar.setNextButtonClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                  // updateTitle may query MaicService and declares
                                                  // InterruptedException, so it runs inside a
                                                  // non-cancelable waiting dialog, while the view
                                                  // calls and the state switch are posted to the main
                                                  // thread.
                                                  WaitingDialog.forRunnable(getContext(), false, null, () -> {
                                                     try {
                                                        updateTitle(mInfoAssistent);
                                                        main.runLater(() -> {
                                                           View currentView = UIS_AutogeneratorPhotoselection.this.mContent.getCurrentView();
                                                           // Gives the visible sub-view a chance to act on Next
                                                           // before the screen is replaced.
                                                           if (currentView instanceof MaicEventDetailControllerView) {
                                                              ((MaicEventDetailControllerView) currentView).showSelectionBar();
                                                           }
                                                           if(currentView instanceof INav_AlbumContentPhotoSelection) {
                                                              ((INav_AlbumContentPhotoSelection)currentView).bottomBarNext();
                                                           }
                                                           // The same InfoAssistent instance is passed on, so
                                                           // the title screen sees the selection and any title
                                                           // set by updateTitle.
                                                           UIStates.setGoingForward(getController(), () ->
                                                             new UIS_AssistentTitlePB(getController(), UIS_AutogeneratorPhotoselection.this.mInfoAssistent)
                                                           );
                                                        });
                                                     } catch (InterruptedException e) {

                                                     }
                                                  });

                                               }
                                            }

      );
      mContent.addOnSelectionChanged(this);

      // Preselects photos already in the assistant, for example after a restore or when the screen
      // is reopened with an existing selection.
      mContent.getFileSelection().select(mInfoAssistent.getSelectedPhotos());
      mFrame.switchToView(mContent, null);
   }

   public UIS_AutogeneratorPhotoselection(UIController controller, Bundle savedInstanceState) throws SwitchingException {
      // The main constructor rebuilds the views from the unmarshalled assistant; only after that
      // can the event id and mContent's view state be restored.
      this(controller, UtilBundle.unmarshallFrom(savedInstanceState, "infoAssistent", InfoAssistent.class));
      mLastMaicEventId = savedInstanceState.getString("lastMaicEventId");
      ViewState.restore(mContent, savedInstanceState);
   }

   @Override
   public Bundle onSaveInstanceState() {
      Bundle outState = super.onSaveInstanceState();
      UtilBundle.marshallInto(outState, "infoAssistent", mInfoAssistent);
      outState.putString("lastMaicEventId", mLastMaicEventId);
      ViewState.save(mContent, outState);
      return outState;
   }

   /**
    * Looks up the remembered id among maic.getEvents() and writes the event's name into both the
    * title and the name. It returns without changes when no id is stored or the event is no longer
    * listed.
    */
   protected void updateTitle(InfoAssistent infoAssistent) throws InterruptedException {
      if (mLastMaicEventId == null) {
         return;
      }

      MaicService maic = MaicService.getInstance(getContext());
      MaicEvent maicEvent = Collections.first(Arrays.asList(maic.getEvents()), (event) -> event.getId().equals(mLastMaicEventId));
      if (maicEvent == null) {
         return;
      }

      String maicName = maic.name(maicEvent);

      mInfoAssistent.setTitle(maicName);
      mInfoAssistent.setName(maicName);
   }

   /**
    * Makes two independent decisions. The "add more" link is shown only for a non-empty selection
    * when the current view is not the source overview. The Next button style follows the count: 0
    * photos gives the accented skip/later style, and 3 photos gives the main style with "next" and
    * the plural subtext for 3.
    */
   protected void updateBottomBar() {
      int selectionSize = mInfoAssistent.getSelectedPhotos().size();
      if (selectionSize != 0 && !(mContent.getCurrentView() instanceof ViewAllPhotoSources)) {
         mBottomBar.setInfoText(getContext().getString(R.string.selection_add_more));
         mBottomBar.setInfoClickEnabled(true);
      } else {
         mBottomBar.setInfoText("");
         mBottomBar.setInfoClickEnabled(false);
      }

      if (selectionSize == 0) {
         mBottomBar.applyButtonNavigationStyle(R.style.ButtonNavigationStyle_Accented);
         mBottomBar.setNextButtonText(getContext().getString(R.string.button_skip));
         mBottomBar.setNextButtonSubText(getContext().getString(R.string.book_button_later));
      } else {
         mBottomBar.applyButtonNavigationStyle(R.style.ButtonNavigationStyle_CdMain);
         mBottomBar.setNextButtonText(getContext().getString(R.string.button_next));
         mBottomBar.setNextButtonSubText(getContext().getResources().getQuantityString(R.plurals.book_title_x_photos, selectionSize, selectionSize));
      }
   }

   @Override
   protected void goBackToPriorUIState() {
      // let content handle back
      if (mContent.navigateBackwards()) {
         return;
      }

      if (mContent.getFileSelection().getSelectedFiles().size() > 0) {
         // Only the first option leaves the screen; the other option and the dismiss action do
         // nothing.
         UtilDialog.showDualOptionDialog(getContext(), super::goBackToPriorUIState, () -> {},
            getContext().getString(R.string.selection_leaving_alert), getContext().getString(R.string.yes), getContext().getString(R.string.no),
            () -> {
            }
         );
      } else {
         super.goBackToPriorUIState();
      }
   }

   @Override
   protected boolean releasePriorStateChange(Runnable cancel) {
      // Returns false regardless of the state change; the cancel runnable is never called here.
      return false;
   }

   @Override
   public boolean dispatchBackButtonClick() {
      // The hardware back button takes the same path as the up action and is always reported as
      // handled.
      goBackToPriorUIState();
      return true;
   }

   @Override
   public void onNewSelection(List<Id> newSelection, String maicEventID) {
      // maicEventID == null -> no maic event related update
      // only on growth, because removal from selection can only remove, never add other autogenerated selections
      if ((mInfoAssistent.getSelectedPhotos() == null || newSelection.size() > mInfoAssistent.getSelectedPhotos().size()) && maicEventID != null) {
         mLastMaicEventId = maicEventID;
      }

      // The new list is stored whether or not an event id came with it.
      mInfoAssistent.setSelectedPhotos(newSelection);
      updateBottomBar();
   }
}
