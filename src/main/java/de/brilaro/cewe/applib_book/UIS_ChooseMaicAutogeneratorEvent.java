/*
 * Offers a screen for choosing a MaicEvent to autogenerate from. The state hosts ChooseFragment
 * inside a FragmentView; the fragment inflates ViewChooseMaicAutogeneratorEvent and forwards its
 * selection through the callback set in the constructor to onEventSelected. That method moves
 * forward to UIS_MaicAutogenerator with the chosen event's id. The fragment's options menu
 * switches the view between all events and the top events, rebuilding the menu after each switch.
 */
package de.brilaro.cewe.applib_book;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.fragment.app.Fragment;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.maic.service.model.MaicEvent;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.views.FragmentView;
import de.brilaro.cewe.applib_book.views.ViewChooseMaicAutogeneratorEvent;
import de.brilaro.view_utils.ViewState;

public class UIS_ChooseMaicAutogeneratorEvent extends AbsUIS {
   FragmentView<ChooseFragment> mFragmentView;

   public UIS_ChooseMaicAutogeneratorEvent(UIController controller) throws SwitchingException {
      super(controller, UIS_ChooseMaicAutogeneratorEvent.class.getName());

      // The up action uses the same path as hardware back, which is the controller's goBackward.
      getActionbarConfigurator().clear().setHierarchyUpAction(item -> dispatchBackButtonClick()).setTitle(R.string.choose_maic_event_title).apply();
      mFragmentView = new FragmentView<>(getContext());

      mFragmentView.setId(R.id.choose_maic_autogenerator_event_fragment);
      mFragmentView.setFragmentFactory(ChooseFragment::new);
      // The callback is wired through withFragment, so it reaches the fragment the factory
      // creates.
      mFragmentView.withFragment(fragment -> fragment.setOnEventSelected(this::onEventSelected));

      addView(mFragmentView);
   }

   @Keep
   public UIS_ChooseMaicAutogeneratorEvent(UIController controller, Bundle savedInstanceState) throws SwitchingException {
      this(controller);
      ViewState.restore(mFragmentView, savedInstanceState);
   }

   @Override
   public Bundle onSaveInstanceState() {
      // The saved state consists only of the fragment view's state, which is what the restoring
      // constructor reads back.
      return ViewState.save(mFragmentView);

   }

   @Override
   public boolean dispatchBackButtonClick() {
      return getController().goBackward();
   }

   protected void onEventSelected(MaicEvent event) {
      // The next state is built inside the supplier and receives only the event id, not the event
      // object.
      UIStates.setGoingForward(getController(),
         () -> {
            UIS_MaicAutogenerator autogenerator = new UIS_MaicAutogenerator(getController());
            autogenerator.setMaicEvent(event.getId());
            return autogenerator;
         });

   }

   public static class ChooseFragment extends Fragment {
      ViewChooseMaicAutogeneratorEvent              mEventView;
      /**
       * Null until setOnEventSelected is called; the guard in onEventSelected drops selections
       * made before that.
       */
      ViewChooseMaicAutogeneratorEvent.OnEventSelected mOnEventSelected;

      @Override
      public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         // Without this opt-in, onCreateOptionsMenu would never be called for this fragment.
         setHasOptionsMenu(true);
      }

      public void setOnEventSelected(ViewChooseMaicAutogeneratorEvent.OnEventSelected onEventSelected) {
         mOnEventSelected = onEventSelected;
      }

      protected void onEventSelected(MaicEvent event) {
         if (mOnEventSelected != null) {
            mOnEventSelected.onEventSelected(event);
         }
      }

      @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         mEventView = (ViewChooseMaicAutogeneratorEvent) inflater.inflate(R.layout.uis_choose_maic_autogenerator_event, container, false);
         mEventView.setOnEventSelected(this::onEventSelected);

         return mEventView;
      }

      @Override
      public void onViewCreated(View view, Bundle savedInstanceState) {
         super.onViewCreated(view, savedInstanceState);
         // The menu depends on mEventView, which exists only after onCreateView, so the menu is
         // rebuilt once the view is ready.
         getActivity().invalidateOptionsMenu();
      }

      @Override
      public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
         if (mEventView != null) {
            // The menu offers the opposite mode: while all events are shown it adds the "show top"
            // item, and otherwise the "show all" item.
            if (mEventView.isShowingAllEvents()) {
               inflater.inflate(R.menu.filepicker_events_show_top, menu);
               menu.findItem(R.id.menuitem_show_top).setOnMenuItemClickListener(item -> {
                  mEventView.showAllEvents(false);
                  // The rebuild is posted for later, so the menu is rebuilt after the click
                  // handler returns and then shows the item for the other mode.
                  main.runLater(getActivity()::invalidateOptionsMenu);
                  return true;
               });
            } else {
               inflater.inflate(R.menu.filepicker_events_show_all, menu);
               menu.findItem(R.id.menuitem_show_all).setOnMenuItemClickListener(item -> {
                  mEventView.showAllEvents(true);
                  main.runLater(getActivity()::invalidateOptionsMenu);
                  return true;
               });
            }
         }
      }
   }

}
