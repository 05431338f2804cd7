/*
 * Shows the stored home address in a settings row, with a button that opens a map screen to pick a
 * new one and a button that clears it. The constructor builds the row on a background executor and
 * posts every change to the shown views to the main thread. Each change to the stored location
 * goes through MaicService and is followed by updateView to redraw the row. The tag returned by
 * the map launch is saved with the instance state, so the result listener can be attached again
 * after the view is recreated.
 */
package de.brilaro.cewe.applib.core.ui.task.appsettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import de.obberix.calvin.data.Coordinate;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.utils.UtilBundle;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.MapActivity;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.maic.service.MaicService;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.cewe.applib.core.utils.ActivityLauncherFragment;
import de.brilaro.cewe.applib.core.utils.ViewThreads;
import de.brilaro.core.concurrent.Forked;

import std.concurrent.Exec;

public class ViewAppSettingsRowHomeAddress extends LoadingFrame {

    private View mView;
    private Button mBtnChoose;
    private Button mBtnReset;
    private ViewThreads mThreads = new ViewThreads(this);
    /**
     * Tag of the pending map launch, or null when none is open; cleared as soon as a result
     * arrives.
     */
    private String mHomeSelectionTag;
    private TextView mHomeAddressTextView;

    public ViewAppSettingsRowHomeAddress(Context context) {
        super(context);
        // Inflation, view lookup and listener setup run on a background executor; only the view
        // updates are posted with main.runNow.
        Exec.inBackground().submit(() -> {
            mView = LayoutInflater.from(context).inflate(R.layout.app_settings_home_address, null);

            TextView settingsInfo = mView.findViewById(R.id.settings_info);
            settingsInfo.setText(R.string.app_settings_home_address_title);

            mBtnChoose = mView.findViewById(R.id.btn_choose);
            mBtnReset = mView.findViewById(R.id.btn_delete);
            mHomeAddressTextView = mView.findViewById(R.id.home_address);

            // Starts the first read of the stored address so the buttons and text are filled when
            // the row appears.
            main.runNow(() -> {
                updateView(context);
            });

            mBtnChoose.setOnClickListener(v -> selectHomeLocation(context));
            mBtnReset.setOnClickListener(v -> {
                // the row reads the address again once it is cleared (read beside the clearing, it
                // could still find the old one)
                Forked.forkRun(() -> {
                    MaicService.getInstance(context).clearLocation();
                    updateView(context);
                });
            });

            // Only when a map launch is already pending is its result listener attached again,
            // routing the result to onHomeLocationSelected.
            if (mHomeSelectionTag != null) {
                ActivityLauncherFragment.setListenerOf(getContext(), mHomeSelectionTag, (integer, intent) -> {
                    onHomeLocationSelected(integer, intent);
                    return null;
                });
            }

            main.runNow(() -> {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // The row replaces the loading state only if the inflated view has no parent yet,
                // since a view can belong to one parent only.
                if (mView.getParent() == null) {
                    switchToView(mView, lp);
                }
            });
        });
    }

    /**
     * Reads the current home position on a worker and turns it into a LatLng, or null when none is
     * stored. It then builds the map intent and launches it on the main thread, keeping the
     * returned tag for the result.
     */
    private void selectHomeLocation(Context context) {
        mThreads.switchThread(() -> {
            MaicService service = MaicService.getInstance(context);
            Coordinate coord = service.getHomeLocation();
            LatLng latLng = null;
            if (coord != null) {
                latLng = new LatLng(coord.getLat(), coord.getLon());
            }

            LatLng finalLatLng = latLng;
            main.runNow(() -> {
                Intent intent = MapActivity.createIntent(context, service.getHomeLocationName(), finalLatLng);
                try {
                    mHomeSelectionTag = ActivityLauncherFragment.launchIntent(UtilsAndroid.contextToActivity(getContext()), intent, (resultCode, resultIntent) -> {
                        onHomeLocationSelected(resultCode, resultIntent);
                        return null;
                    });
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        });
    }

    /**
     * Any result clears the pending tag. Only RESULT_OK reads the chosen name and position from
     * the extras, stores them off the main thread and redraws the row, so a cancelled map screen
     * leaves the stored address unchanged.
     */
    protected void onHomeLocationSelected(Integer result, Intent intent) {
        mHomeSelectionTag = null;
        if (Activity.RESULT_OK == result) {
            String locString = MapActivity.getLocationName(intent.getExtras());
            LatLng latLng = MapActivity.getLocation(intent.getExtras());
            mThreads.switchThread(() -> {
                MaicService service = MaicService.getInstance(getContext());
                service.setHomeLocation(locString, latLng);
                main.runNow(() -> {
                    updateView(getContext());
                });
            });
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The parent state goes under "super" and the pending tag under "homeLocationTag";
        // onRestoreInstanceState casts the state back to a Bundle and reads these same keys.
        UtilBundle.BundleBuilder bb = new UtilBundle.BundleBuilder(null);
        bb.putParcelable("super", super.onSaveInstanceState());
        bb.putString("homeLocationTag", mHomeSelectionTag);
        return bb.getBundle();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        Parcelable superState = bundle.getParcelable("super");
        super.onRestoreInstanceState(superState);

        String side = bundle.getString("homeLocationTag");
        mHomeSelectionTag = side;
        // A tag here means the map screen was still open when the state was saved.
        if (side != null) {
            ActivityLauncherFragment.setListenerOf(UtilsAndroid.contextToActivity(getContext()), side, (resultCode, intent) -> {
                onHomeLocationSelected(resultCode, intent);
                return null;
            });
        }
    }

    /**
     * Reads the address name on a worker and applies it on the main thread. With no address
     * (null), reset is disabled, the choose button shows the set text and the no-address string is
     * shown. With an address, reset is enabled and the name itself is shown.
     */
    private void updateView(Context context) {
        Forked.forkRun(() -> {
            MaicService service = MaicService.getInstance(context);
            String address = service.getHomeLocationName();
            main.runNow(() -> {
                mBtnReset.setEnabled(address != null);

                int txtId = address == null ? R.string.app_settings_home_address_set : R.string.app_settings_home_address_choose;

                mBtnChoose.setText(txtId);
                if (mHomeAddressTextView != null) {
                    if (address != null) {
                        mHomeAddressTextView.setText(address);
                    } else {
                        mHomeAddressTextView.setText(R.string.app_settings_home_address_no_address_choosen);
                    }
                }
            });
        });
    }
}
