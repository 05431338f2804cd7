/*
 * Hosts the app settings list. Its adapter is built inside a waiting dialog because checking
 * whether push is enabled may block. A TriggerValue holds the adapter, so state restored before
 * the adapter exists can be applied once it is set. Saved state bundles the ListView's own state
 * under "super" and the adapter's under "adapter".
 */
package de.brilaro.cewe.applib.core.ui.task.appsettings;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.ListView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.utils.UtilBundle;
import de.brilaro.cewe.applib.core.utils.push.TradingPartnerPushConfig;
import de.brilaro.core.concurrent.TriggerValue;

public class ViewAppSettings extends ListView
{

    private TriggerValue<AppSettingsAdapter> mAdapterTrigger = new TriggerValue<>();

    public ViewAppSettings(Context context)
    {
        super(context);

        WaitingDialog.forRunnable(context, false, null, () -> {
            AppSettingsAdapter adapter;
            try {
                adapter = new AppSettingsAdapter(context, TradingPartnerPushConfig.isPushEnabled(context));
            } catch (InterruptedException e) {
                // If interrupted, it falls back to an adapter without the push row rather than
                // showing no list.
                adapter = new AppSettingsAdapter(context, false);
            }

            // Publishing the adapter here releases any restore queued in onRestoreInstanceState.
            mAdapterTrigger.set(adapter);
            AppSettingsAdapter finalAdapter = adapter;

            // WaitingDialog.forRunnable may run in background thread
            main.runNow(() -> {
                setAdapter(finalAdapter);
            });
        });
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        // The adapter is still null if the dialog has not finished. In that case "adapter" is
        // saved as null and restore skips it.
        AppSettingsAdapter adapter = (AppSettingsAdapter) getAdapter();
        UtilBundle.BundleBuilder b = new UtilBundle.BundleBuilder(null);
        b.putParcelable("super", super.onSaveInstanceState());
        b.putParcelable("adapter", adapter != null ? adapter.onSaveInstanceState() : null);
        return b.getBundle();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        Bundle adapterState = bundle.getBundle("adapter");
        if (adapterState != null) mAdapterTrigger.then(adap -> {
            adap.onRestoreInstanceState(adapterState);
        });
    }

}
