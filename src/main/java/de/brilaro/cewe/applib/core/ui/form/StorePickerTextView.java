/*
 * Serves as a form field that keeps a store's location id while it shows that store's address.
 * Tapping it opens a store search dialog. The chosen store's id goes through setText, which looks
 * the store up on the XTCI service in the background and then, on the main thread, caches it and
 * shows its address. getText returns the cached store's id, so picking store 42 shows its address
 * and getText returns "42".
 */
package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.text.Spanned;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationFinderFactory;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationQuery;
import de.brilaro.cewe.applib.core.ui.task.locfinder.ViewAddress;
import de.brilaro.cewe.applib.core.ui.task.my_account.ViewLastFilial;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.StoreLocation;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;

public class StorePickerTextView extends EditTextWithHint {

    /**
     * The last store resolved by a lookup. It is reset to null when a lookup fails, and getText
     * then returns an empty string.
     */
    private StoreLocation mInternalStore;
    private XTCIService mXTCIService;

    public StorePickerTextView(Context context) {
        super(context);
        UIController uiController = UIController.getInstance(context);
        mXTCIService = uiController.getCEWE().getModule(CWMXTCIService.class).getXTCI();

        setSecondaryHint(R.string.form_register_pick_a_store);
        // The dialog's search is limited to stores, using the XTCI service configuration.
        setOnClickListener(v -> {
            boolean isRegisterPage = true;

            LocationFinderFactory.getInstance().showDialog(context,
                    isRegisterPage,
                    R.string.my_account_change_last_store_button_text,
                    R.string.my_account_overview_change_last_shop,
                    finder -> finder.search(LocationQuery.queryStores(uiController.getCEWE().getModule(CWMXTCIService.class).getConfigurationAbstraction())),
                    (reg, isClose) -> {
                        // A closed dialog, an empty result or a store without a location id leaves
                        // the current store and text unchanged.
                        if (reg.isPresent() && reg.get().getLocId() != null && !isClose) {
                            mInternalStore = reg.get();
                            setText(mInternalStore.getLocId().getValue() + "");
                        }
                    });
        });
    }


    @Override
    public void setText(String text) {
        // The displayed text changes only after the background lookup finishes. The callback runs
        // on the main thread because it updates the view.
        getStoreFromLocationId(text).whenDone(Exec.inMain(), result -> {

            if (result.isOk()) {
                mInternalStore = result.get();
                super.setText(ViewLastFilial.createAddressString(new ViewAddress.ViewAddressModel(result.get())).toString());

            } else {
                mInternalStore = null;
                super.setText("");

            }
            // Clears any validation error, whether or not the lookup succeeded.
            setError(null);
            return Result.none();
        });
    }

    @Override
    public void setText(Spanned text) {
        getStoreFromLocationId(text.toString()).whenDone(Exec.inMain(), result -> {

            if (result.isOk()) {
                mInternalStore = result.get();
                super.setText(ViewLastFilial.createAddressString(new ViewAddress.ViewAddressModel(result.get())).toString());

            } else {
                mInternalStore = null;
                super.setText("");

            }
            setError(null);
            return Result.none();
        });
    }

    @Override
    public String getText() {
        // Despite its name, this holds the displayed address, not an id. It is only checked for
        // emptiness, and an empty or null value is returned unchanged.
        String locId = super.getText();
        if (locId == null || locId.isEmpty()) {
            return locId;
        }
        if (mInternalStore != null) {
            return String.valueOf(mInternalStore.getLocId().getValue());
        } else {
            return "";
        }
    }

    /**
     * The text must parse as a long; only XTCI exceptions are turned into an error result.
     */
    private Task<StoreLocation> getStoreFromLocationId(String locId) {

         // Calls getStore off the main thread and wraps either the found store or the XTCI error
         // into the task's result.
         return Task.create(Exec.inBackground(), () -> {
            try {
                return Result.ok(mXTCIService.getStore(Long.parseLong(locId)));

            } catch (XTCIException | de.brilaro.cewe.xtci.XTCIServiceException e) {
                return Result.err(DSErr.auto(e));
            }
        });
    }
}
