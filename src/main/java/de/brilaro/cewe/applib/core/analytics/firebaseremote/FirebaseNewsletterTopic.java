package de.brilaro.cewe.applib.core.analytics.firebaseremote;

/**
 * If you add a topic, notice that this is stored, so if you remove a topic, preferences might not be removed.
 */
public enum FirebaseNewsletterTopic {

    TEST_NEWSLETTER("testing"),
    COMMERCIAL("push_commercial_allowed"),
    ;


    /**
     * This is the Firebase user property name. Stored preference keys use the constant name
     * instead, see getPreferencesKey.
     */
    String mUserProperty;

    FirebaseNewsletterTopic(String userProperty) {
        mUserProperty = userProperty;
    }
}
