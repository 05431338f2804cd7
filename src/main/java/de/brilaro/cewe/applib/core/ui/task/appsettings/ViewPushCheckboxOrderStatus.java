/*
 * Binds the push checkbox to the order-status push setting kept by FirebasePushManager, using the
 * "order_status" notification channel. Reading and writing that setting can throw
 * InterruptedException, which callers must handle.
 */
package de.brilaro.cewe.applib.core.ui.task.appsettings;

import android.content.Context;
import android.util.AttributeSet;

import de.brilaro.cewe.applib.core.utils.push.FirebasePushManager;

public class ViewPushCheckboxOrderStatus extends AbsViewPushCheckbox {
    public ViewPushCheckboxOrderStatus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ViewPushCheckboxOrderStatus(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewPushCheckboxOrderStatus(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Every constructor routes here, so the channel is set however the view is created.
        super.setNotificationChannel("order_status");
    }

    @Override
    public void setPushActivated(boolean enabled) throws InterruptedException {
        FirebasePushManager.setOrderPushEnabled(getContext(), enabled);
        // Posts a refresh so the checkbox shows the setting just written.
        postRefresh();
    }

    @Override
    public boolean isPushActivated() throws InterruptedException {
        return FirebasePushManager.isOrderPushEnabled(getContext());
    }

}
