/*
 * Binds the push checkbox to the commercial newsletter topic: its state is read from and written
 * to that topic subscription, and it uses the "commercial" notification channel.
 */
package de.brilaro.cewe.applib.core.ui.task.appsettings;

import android.content.Context;
import android.util.AttributeSet;

import de.brilaro.cewe.applib.core.analytics.firebaseremote.FirebaseNewsletterTopic;
import de.brilaro.cewe.applib.core.analytics.firebaseremote.FirebaseNewsletterUtil;

public class ViewPushCheckboxCommercial extends AbsViewPushCheckbox {
    public ViewPushCheckboxCommercial(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ViewPushCheckboxCommercial(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewPushCheckboxCommercial(Context context) {
        super(context);
        init();
    }

    /**
     * Each constructor calls this, so every way of creating the view sets the same channel.
     */
    private void init() {
        super.setNotificationChannel("commercial");
    }

    @Override
    public void setPushActivated(boolean enabled) {
        FirebaseNewsletterUtil.setSubscribed(getContext(), FirebaseNewsletterTopic.COMMERCIAL, enabled);
        // Redraws the checkbox from the stored subscription after the change.
        postRefresh();
    }

    @Override
    public boolean isPushActivated() {

        return FirebaseNewsletterUtil.isSubscribed(getContext(), FirebaseNewsletterTopic.COMMERCIAL);
    }

}
