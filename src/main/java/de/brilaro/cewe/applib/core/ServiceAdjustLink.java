/*
 * Each intent delivered to this IntentService sends one Adjust open-Play-Store event via
 * AnalyticsAdjust on the service's worker thread. The intent's contents are ignored.
 */
package de.brilaro.cewe.applib.core;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.analytics.AnalyticsAdjust;

@Deprecated
public class ServiceAdjustLink extends IntentService {
    public static String VHOST_NAME = "ServiceAdjustLink";

    public ServiceAdjustLink() {

        super(ServiceAdjustLink.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        AnalyticsAdjust.adjustOpenPlaystore(AbsApplicationCewe.getInstance(getApplicationContext()));

    }

}
