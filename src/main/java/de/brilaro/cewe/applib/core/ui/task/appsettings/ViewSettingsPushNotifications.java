/*
 * Shows a master push switch that turns both push checkboxes on or off together, with an info text
 * shown while the switch is off. The switch state is worked out on a worker thread, any failure is
 * logged through GlobalErrorQueue, and the result is applied on the main thread. On first load
 * this also replaces the loading state with the layout. A ViewResumeObserver calls refresh each
 * time the lifecycle resumes, so the switch and both checkboxes are read again.
 */
package de.brilaro.cewe.applib.core.ui.task.appsettings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.Lifecycle;
import de.brilaro.android.core.concurrent.main;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.cewe.applib.core.utils.UtilContextKt;
import de.brilaro.cewe.applib.core.utils.ViewThreads;
import de.brilaro.cewe.applib.core.utils.push.NotificationUtil;
import de.brilaro.dsError.GlobalErrorQueue;

public class ViewSettingsPushNotifications extends LoadingFrame implements ViewResumeObserver.OnResumeListener {

    TextView mOrderPushInfo;
    SwitchCompat mPushSwitch;

    AbsViewPushCheckbox mCheckboxOrderStatus;
    AbsViewPushCheckbox mCheckboxCommercial;
    LinearLayout mLayout;

    private ViewThreads mThreads = new ViewThreads(this);

    public ViewSettingsPushNotifications(Context context) {
        super(context);


        // The layout is inflated without attaching and then added, so findViewById on this view
        // finds the rows inside it.
        mLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.app_settings_row, this, false);
        addView(mLayout);

        mOrderPushInfo = (TextView) findViewById(R.id.settings_info);
        mPushSwitch = (SwitchCompat) findViewById(R.id.setting_switch);
        mCheckboxOrderStatus = (AbsViewPushCheckbox) findViewById(R.id.order_status_checkbox);
        mCheckboxCommercial = (AbsViewPushCheckbox) findViewById(R.id.news_checkbox);


        mPushSwitch.setText(R.string.push_notification_title);
        mPushSwitch.setOnCheckedChangeListener(this::onToggle);

        mOrderPushInfo.setText(R.string.push_notification_info);

        mThreads.switchThreadIgnoreInterrupt(() -> {
            GlobalErrorQueue.runLogError(getContext(), () -> {
                boolean checked = isSwitchActivated();
                mThreads.main(() -> {
                        updateView(checked);
                        switchToView(mLayout, null);
                });
            });
        });
        // We need to register to the lifecycle here. The observer removes itself once this
        // view is no longer referenced
        Lifecycle lifecycle = UtilContextKt.findLifecycle(context);
        // The observer holds only a weak reference to this view. The lifecycle takes observers on
        // the main thread only, and the settings list builds its rows off it.
        main.run(() -> lifecycle.addObserver(new ViewResumeObserver(this)));
    }

    /**
     * The listener is removed while the checked state is set, so a change made in code does not
     * run onToggle and write the push settings again.
     */
    public void updateSwitchToggle(boolean isSwitchActivated) {
        mPushSwitch.setOnCheckedChangeListener(null);
        mPushSwitch.setChecked(isSwitchActivated);
        mPushSwitch.setOnCheckedChangeListener(this::onToggle);
    }

    /**
     * Off the main thread, writes the new state to each checkbox only when its stored value
     * differs. It then updates which views are visible on the main thread.
     */
    public void onToggle(View v, boolean checked) {
        mThreads.switchThreadIgnoreInterrupt(() -> {
                if (mCheckboxCommercial.isPushActivated() != checked) {
                    mCheckboxCommercial.setPushActivated(checked);
                }
                if (mCheckboxOrderStatus.isPushActivated() != checked) {
                    mCheckboxOrderStatus.setPushActivated(checked);
                }
                mThreads.main(this::updateVisibilities);
        });
    }

    public void updateVisibilities() {
        // Visibility follows the switch itself, not the checkbox values: on shows both checkboxes
        // and hides the info text, off does the reverse.
        if (mPushSwitch.isChecked()) {
            mOrderPushInfo.setVisibility(GONE);
            mCheckboxOrderStatus.setVisibility(VISIBLE);
            mCheckboxCommercial.setVisibility(VISIBLE);
        } else {
            mOrderPushInfo.setVisibility(VISIBLE);
            mCheckboxOrderStatus.setVisibility(GONE);
            mCheckboxCommercial.setVisibility(GONE);
        }

    }

    //Util Methods
    private boolean isSwitchActivated() throws InterruptedException {
        // The switch is on only when push is possible on the device and at least one checkbox is
        // on. For example, push possible, commercial off and order status on gives true. When push
        // is not possible, the checkboxes are not read.
        boolean isActivated = NotificationUtil.isPushPossible(getContext());
        if (isActivated) {
            isActivated = mCheckboxCommercial.isPushActivated() || mCheckboxOrderStatus.isPushActivated();
        }
        return isActivated;
    }

    private void updateView(boolean isPushActivated) {
        updateSwitchToggle(isPushActivated);
        updateVisibilities();
    }

    @Override
    public void refresh() {
        // Each checkbox reloads its own state before the switch state is worked out again.
        mCheckboxCommercial.refresh();
        mCheckboxOrderStatus.refresh();
        // Forked, not switched: a switch job would replace the first load, which shows the layout.
        mThreads.forkIgnoreInterrupt(() -> {
            GlobalErrorQueue.runLogError(getContext(), () -> {
                boolean checked = isSwitchActivated();
                mThreads.main(() -> updateView(checked));
            });
        });
    }
}
