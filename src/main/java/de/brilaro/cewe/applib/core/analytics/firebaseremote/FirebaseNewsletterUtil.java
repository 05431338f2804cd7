/*
 * Keeps a per-topic newsletter subscription flag in a private SharedPreferences file and mirrors
 * each change to Firebase Analytics as a user property plus a subscribe or unsubscribe event.
 * subscribe and unsubscribe are synchronized on the class. They push the property and event first,
 * then write the flag only if it differs, and both return true on every path. setSubscribed picks
 * one of them and hands an error toast to main.runLater if it returns false. isSubscribed reads
 * the flag, and reset unsubscribes every topic.
 */
package de.brilaro.cewe.applib.core.analytics.firebaseremote;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirebaseNewsletterUtil {

    private static final String PREFERENCES_NAME = "subscription_prefs";
    private static final String PREFERENCES_KEY_SUFFIX = "_stored";
    private static final String SUBSCRIBED_VALUE = "true";
    private static final String UNSUBSCRIBED_VALUE = "false";

    /**
     * @return true if everything went off as was hoped for, false if a problem occured and you might want to store the subscription for later
     */
    public static synchronized boolean subscribe(Context c, FirebaseNewsletterTopic newsletterTopic) {

        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        Logger log = LoggerFactory.getLogger(FirebaseNewsletterUtil.class.getName());
        log.info("Trying to subscribe to topic: " + newsletterTopic.mUserProperty);
        // Sent before the stored flag is checked, so analytics gets the property and event even
        // when the topic was already subscribed.
        FirebaseAnalytics.getInstance(c).setUserProperty(newsletterTopic.mUserProperty, SUBSCRIBED_VALUE);
        FirebaseAnalytics.getInstance(c).logEvent("newslettertopic_subscribed", null);

        // A missing key reads as false, so the first subscribe for a topic writes true.
        if (prefs.getBoolean(getPreferencesKey(newsletterTopic), false)) {
            log.info("Already subscribed.");
            return true;
        } else {
            // store the subscription
            prefs.edit().putBoolean(getPreferencesKey(newsletterTopic), true).apply();
            log.info("Subscribed.");
            return true;
        }
    }

    /**
     * @return true if everything went off as was hoped for, false if a problem occured and you might want to store the subscription for later
     */
    public static synchronized boolean unsubscribe(Context c, FirebaseNewsletterTopic channelId) {

        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        Logger log = LoggerFactory.getLogger(FirebaseNewsletterUtil.class.getName());
        log.info("Trying to unsubscribe from topic: " + channelId.mUserProperty);
        FirebaseAnalytics.getInstance(c).setUserProperty(channelId.mUserProperty, UNSUBSCRIBED_VALUE);
        FirebaseAnalytics.getInstance(c).logEvent("newslettertopic_unsubscribed", null);

        // Default true here means a missing key counts as subscribed, so the first unsubscribe for
        // a topic still writes an explicit false.
        if (!prefs.getBoolean(getPreferencesKey(channelId), true)) {
            log.info("Already not subscribed.");
            return true;
        } else {
            // store the unsubscription
            prefs.edit().putBoolean(getPreferencesKey(channelId), false).apply();
            log.info("Unsubscribed.");
            return true;
        }
    }

    public static void setSubscribed(Context c, FirebaseNewsletterTopic newsletterTopic, boolean subscribed) {
        // Dispatches to subscribe or unsubscribe by the flag. The toast is passed to main.runLater
        // rather than shown directly.
        if (!(subscribed ? subscribe(c, newsletterTopic) : unsubscribe(c, newsletterTopic))) {
            // show an error
            main.runLater(() -> Toast.makeText(c, c.getString(R.string.say_error), Toast.LENGTH_SHORT).show());
        }
    }

    public static boolean isSubscribed(Context c, FirebaseNewsletterTopic newsletterTopic) {
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Reads only the local flag, not Firebase; a topic never written reads as unsubscribed.
        return prefs.getBoolean(getPreferencesKey(newsletterTopic), false);
    }

    public static FirebaseSubscriptionCheckbox getTopicSubscriptionCheckbox(Context c, FirebaseNewsletterTopic newsletterTopic) {
        FirebaseSubscriptionCheckbox firebaseSubscriptionCheckbox = new FirebaseSubscriptionCheckbox(c);
        firebaseSubscriptionCheckbox.setTopic(newsletterTopic);
        return firebaseSubscriptionCheckbox;
    }

    public static String getPreferencesKey(FirebaseNewsletterTopic newsletterTopic) {
        // String concatenation uses the constant's name, since the topic enum does not override
        // toString: COMMERCIAL gives COMMERCIAL_stored. Renaming a constant therefore orphans its
        // stored flag.
        return newsletterTopic + PREFERENCES_KEY_SUFFIX;
    }

    public static void reset(Context c) {
        // Unsubscribes each topic, so every key ends up explicitly false and each property is sent
        // as false together with an unsubscribe event.
        for (FirebaseNewsletterTopic newsletterTopic : FirebaseNewsletterTopic.values()) {
            unsubscribe(c, newsletterTopic);
        }
    }
}
