/*
 * Shows one settings row for a single cheat. The layout is inflated and filled with title and info
 * text in the background, together with reading whether the cheat is active. The switch state is
 * then set and the row replaces the loading indicator on the main thread. Toggling applies or
 * reverts the cheat inside a waiting dialog, with errors passed through UtilDSError. Any throwable
 * is logged and rethrown.
 */
package de.brilaro.cewe.applib.core.ui.task.appsettings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.cheats.Cheat;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.dsError.UtilDSError;

import org.slf4j.LoggerFactory;

import std.concurrent.Exec;

public class ViewAppSettingsRowCheat extends LoadingFrame
{

    private View mView;

    public ViewAppSettingsRowCheat(Context context, Cheat cheat)
    {
        super(context);

        Exec.inBackground().submit(() -> {
            // Inflated without a parent, so the layout params are supplied when switchToView
            // attaches it.
            mView = LayoutInflater.from(context).inflate(R.layout.app_settings_row, null);

            SwitchCompat switchRow = (SwitchCompat) mView.findViewById(R.id.setting_switch);
            TextView infoRow = (TextView) mView.findViewById(R.id.settings_info);

            switchRow.setText(cheat.getTitleResource(context));
            infoRow.setText(cheat.getInfoResource(context));

            boolean isActive = cheat.isCheatActive(context);

            // The listener is attached only after setChecked, so setting the initial state does
            // not apply or revert the cheat.
            Exec.inMain().submit(() -> {
                switchRow.setChecked(isActive);
                switchRow.setOnCheckedChangeListener((button, isChecked) -> onCheckedChanged(getContext(), cheat, isChecked));

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // The parent check keeps the same view from being attached twice.
                if (mView.getParent() == null) switchToView(mView, layoutParams);
            });
        });
    }

    private void onCheckedChanged(Context context, Cheat cheat, boolean isChecked)
    {
        // The dialog uses the view's context, while apply and revert receive the context passed
        // in.
        WaitingDialog.forRunnable(getContext(), true, null, () -> {
            try {
                UtilDSError.handleErrors(getContext(), () -> {
                    if (isChecked) {
                        cheat.applyCheat(context);
                    } else {
                        cheat.revertCheat(context);
                    }
                });
            } catch (Throwable t) {
                LoggerFactory.getLogger(ViewAppSettingsRowCheat.class).error("Failed to handle cheat", t);
                // Rethrown after logging so the failure still leaves the runnable instead of being
                // swallowed.
                throw new RuntimeException("Failed to handle cheat", t);
            }
        });
    }
}
