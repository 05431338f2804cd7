package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

import android.content.Context;

import de.brilaro.android.core.utils.UtilJKVC;
import de.brilaro.cewe.applib.core.ui.task.startscreen.UtilStartscreenNew;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;

import java.util.concurrent.ExecutionException;

/**
 * Switches the start screen between selection states and remembers the last one, so the start
 * screen shows it again when it is created anew. The state is kept in transient storage under
 * UtilStartscreenNew's key "savedState", which Home (clearSavedStartScreenSelectionState) resets.
 */
public class UtilSelectionState {

    private static final String KEY = "savedState";

    /**
     * Shows the full page of the given state and remembers it.
     */
    public static void switchToChoice(ViewContext viewContext, ISelectionState state) {
        saveSelectionState(viewContext.getContext(), state);
        viewContext.switchView(state.createFullView(viewContext, 0));
    }

    /**
     * Shows the page before the given state, or the main start page if there is none.
     *
     * @return true: the back press is handled
     */
    public static boolean switchToPrevChoice(ViewContext viewContext, ISelectionState state) {
        ISelectionState prev = state.prevChoice();
        if (prev != null) {
            switchToChoice(viewContext, prev);
        } else {
            removeSavedSelectionState(viewContext.getContext());
            viewContext.switchView(new ViewFull_MainStart(viewContext));
        }
        return true;
    }

    /**
     * A null state forgets the saved one.
     */
    public static synchronized void saveSelectionState(Context context, ISelectionState state) {
        UtilJKVC.getInstance().saveDataTransient(KEY, UtilStartscreenNew.class, state == null ? null : state.clone());
    }

    /**
     * @return the saved state, or null to show the main start page
     */
    public static synchronized IViewStartConfigurator loadSelectionState(Context context) {
        try {
            ISelectionState saved = (ISelectionState) UtilJKVC.getInstance().loadDataTransient(KEY, UtilStartscreenNew.class).get();
            return saved == null ? null : saved.clone();
        } catch (InterruptedException | ExecutionException e) {
            return null;
        }
    }

    public static synchronized void removeSavedSelectionState(Context context) {
        UtilJKVC.getInstance().removeDataTransient(KEY, UtilStartscreenNew.class);
    }
}
