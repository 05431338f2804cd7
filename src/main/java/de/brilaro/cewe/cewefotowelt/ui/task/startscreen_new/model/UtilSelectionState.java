package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

import android.content.Context;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;

/**
 * Switches the start screen between selection states and remembers the last one, so the start
 * screen shows it again when it is created anew (e.g. coming back from an editor). The state is
 * kept for the life of the process.
 */
public class UtilSelectionState {

    private static ISelectionState sSavedState;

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
        sSavedState = state == null ? null : state.clone();
    }

    /**
     * @return the saved state, or null to show the main start page
     */
    public static synchronized IViewStartConfigurator loadSelectionState(Context context) {
        return sSavedState == null ? null : sSavedState.clone();
    }

    public static synchronized void removeSavedSelectionState(Context context) {
        sSavedState = null;
    }
}
