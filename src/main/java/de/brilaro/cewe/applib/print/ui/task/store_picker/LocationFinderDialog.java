package de.brilaro.cewe.applib.print.ui.task.store_picker;

import android.content.Context;

import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationFinderFactory;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationQuery;
import de.brilaro.cewe.xtci.model.StoreLocation;

import std.Procedure;

/**
 * The store finder dialog of the pickup prints: it shows when made. Picking a store hands it on;
 * closing the dialog without one (back, or no stores found) runs onBack.
 */
public class LocationFinderDialog {
	private final Context mContext;
	private final Procedure<StoreLocation> mOnSelected;
	private final Runnable mOnBack;
	private LocationFinderFactory mFactory;

	public LocationFinderDialog(Context context, Procedure<StoreLocation> onSelected, Runnable onBack) {
		mContext = context;
		mOnSelected = onSelected;
		mOnBack = onBack;
		init();
	}

	/**
	 * Shows the dialog anew; one still open is closed first.
	 */
	public void init() {
		if (mFactory != null) {
			mFactory.closeDialog(mContext);
		}
		mFactory = LocationFinderFactory.getInstance();
		mFactory.showDialogSelectStore(mContext, true, finder -> {
			// the stores that make instant prints, around the device
			CWMXTCIService xtci = UIController.getInstance(mContext).getCEWE().getModule(CWMXTCIService.class);
			finder.search(LocationQuery.queryStores(xtci.getConfigurationAbstraction()));
		}, (selected, isAborted) -> {
			if (isAborted) {
				mOnBack.run();
			} else {
				mOnSelected.apply(selected.isPresent() ? selected.get() : null);
			}
		});
	}
}
