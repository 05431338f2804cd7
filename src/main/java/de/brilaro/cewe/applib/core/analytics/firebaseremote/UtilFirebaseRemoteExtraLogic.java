/*
 * Maps a photobook RemoteValue to a fixed article id. PHOTOBOOK_A4_PORT gives 9141 and
 * PHOTOBOOK_QUAD gives 9221, while PHOTOBOOK_A4_LAND and every other value, such as TRUE, give
 * 9759.
 */
package de.brilaro.cewe.applib.core.analytics.firebaseremote;

public class UtilFirebaseRemoteExtraLogic {

    public static int getArticleIdForRemoteValue(RemoteValue remoteValue) {
        // Switching on a null enum throws NullPointerException, so a null argument never reaches
        // the default branch.
        switch (remoteValue) {
            case PHOTOBOOK_A4_PORT:
                return 9141;
            case PHOTOBOOK_QUAD:
                return 9221;
            case PHOTOBOOK_A4_LAND:
            default:
                return 9759;
        }
    }
}
