/*
 * Store finder page of the instant-print flow: it hosts a LocationFinderDialog and turns the
 * dialog's two callbacks into navigation. Picking a store saves the state to return to and opens
 * photo selection for that store. Going back lets the page handle it first and otherwise falls
 * back to the main start screen.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.instantprint;

import de.brilaro.cewe.applib.print.ui.task.store_picker.LocationFinderDialog;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.ViewFull_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilSelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.UtilPhoto;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelState;
import de.brilaro.cewe.xtci.model.StoreLocation;

public class ViewFull_FindFilial extends AbsViewSelState<ISelectionState> {
    LocationFinderDialog mLocationFinderDialog;


    public ViewFull_FindFilial(ViewContext vc, final ISelectionState state) {
        super(vc, state);

        setBackgroundColor(getContext().getResources().getColor(R.color.white));

        mLocationFinderDialog = new LocationFinderDialog(vc.getContext(),
                (StoreLocation location) -> {
                    if (location != null) {
                        // Bei Instant-Print: das aktuelle State-Objekt zeigt auf die FilailFinder-Page. Die übergeordnete inkl. der ausgewählten Kategorie benötigen wir.
                        // Die übergeordnete wird auch im Zurück-assistenten angezeigt.
                        UtilSelectionState.saveSelectionState(getContext(), getState().prevChoice());
                    }
                    // This also runs for a null location, opening photo selection without a store;
                    // only the state save is skipped then.
                    UtilPhoto.goToInstantPrintPhotoselection(getContext(), location);
                },
                () -> {
                    // If onClickBackButton returns false, the back step was not handled, so the
                    // main start screen replaces this page.
                    if (!onClickBackButton()) {
                        getViewContext().switchView(new ViewFull_MainStart(getViewContext()));
                    }
                });
    }

    @Override
    public void setup() {
        // Children are cleared before the dialog is initialised, so each setup starts from an
        // empty page.
        removeAllViews();
        mLocationFinderDialog.init();
    }
}
