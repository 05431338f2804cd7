/*
 * Reports A/B test success: sendSuccessEvent logs the event name held by the chosen ABTest
 * constant to Firebase Analytics, with no parameters.
 */
package de.brilaro.cewe.applib.core.analytics.firebaseremote;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

public class UtilFirebaseABTesting {

    public static void sendSuccessEvent(Context c, ABTest test) {
        FirebaseAnalytics.getInstance(c).logEvent(test.mSuccessEvent, null);
    }

    public enum ABTest {
        TEMPLATE("template_success"),
        DEFAULT_PHOTOBOOK("photobook_unchanged"),
        MINI_BOOK("photobook_in_cart"),
        ;

        String mSuccessEvent;

        ABTest(String successEvent) {
            mSuccessEvent = successEvent;
        }
    }
}
