/*
 * Serves app settings rows as prebuilt views: an optional push-notification row, the home-address
 * row, then one row per active cheat added later. getView returns the stored view itself and
 * ignores convertView, so every row keeps its own state across scrolling. Saved state covers only
 * the home-address row.
 */
package de.brilaro.cewe.applib.core.ui.task.appsettings;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.cheats.ActiveCheatCodeStorage;
import de.brilaro.cewe.applib.core.cheats.Cheat;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.view_utils.ViewState;

import java.util.ArrayList;
import java.util.List;

public class AppSettingsAdapter extends BaseAdapter
{
    /**
     * List order is display order, and positions double as item ids.
     */
    private List<View> mSettings = new ArrayList<>();
    private ViewAppSettingsRowHomeAddress mViewAppSettingsRowHomeAddress;

    AppSettingsAdapter(Context context, boolean withPushNotifications)
    {
        if (withPushNotifications) {
            ViewSettingsPushNotifications viewAppSettingsRowPushNotifications = new ViewSettingsPushNotifications(context);
            viewAppSettingsRowPushNotifications.setId(R.id.viewAppSettingsRowPushNotifications);
            mSettings.add(viewAppSettingsRowPushNotifications);
        }

        mViewAppSettingsRowHomeAddress = new ViewAppSettingsRowHomeAddress(context);
        mViewAppSettingsRowHomeAddress.setId(R.id.viewAppSettingsRowHomeAddress);
        mSettings.add(mViewAppSettingsRowHomeAddress);

        // Active cheats load on a background thread, and rows are appended on the main thread
        // only. notifyDataSetChanged then makes the list pick up the larger count.
        Forked.forkRun(() -> {
            List<Cheat> cheats = new ArrayList<>();
            for (Cheat c : ActiveCheatCodeStorage.getInstance().loadActiveCheatCodes()) {
                cheats.add(c);
            }

            main.runNow(() -> {
                for (Cheat c : cheats) {
                    mSettings.add(new ViewAppSettingsRowCheat(context, c));
                }
                notifyDataSetChanged();
            });
        });
    }

    public Parcelable onSaveInstanceState()
    {
        return ViewState.save(mViewAppSettingsRowHomeAddress);
    }

    public void onRestoreInstanceState(Parcelable state)
    {
        // The state must be a Bundle, as ViewAppSettings passes it.
        Bundle bundle = (Bundle) state;
        ViewState.restore(mViewAppSettingsRowHomeAddress, bundle);
    }

    @Override
    public int getCount()
    {
        return mSettings.size();
    }

    @Override public Object getItem(int position)
    {
        return mSettings.get(position);
    }

    @Override public long getItemId(int position)
    {
        // Ids stay stable because rows are only ever appended.
        return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent)
    {
        return mSettings.get(position);
    }


}
