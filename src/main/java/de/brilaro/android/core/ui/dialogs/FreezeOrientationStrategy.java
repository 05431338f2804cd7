package de.brilaro.android.core.ui.dialogs;

/**
 * What happens to the activity's orientation, locked while the dialog shows, once it is dismissed.
 */
public enum FreezeOrientationStrategy {
    /** the orientation stays locked */
    KEEP_LOCKED,
    /** the orientation follows the user again */
    RESET_TO_USER
}
