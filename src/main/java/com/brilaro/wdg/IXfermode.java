/*
 * A blend mode a paint uses to combine drawn pixels with the target; UtilBitmap.copy uses SRC to
 * overwrite them outright.
 */
package com.brilaro.wdg;

public interface IXfermode extends IWDGObject {

    /**
     * The Porter-Duff modes, named as in android.graphics.PorterDuff.Mode.
     */
    enum Mode {
        CLEAR,
        SRC,
        DST,
        SRC_OVER,
        DST_OVER,
        SRC_IN,
        DST_IN,
        SRC_OUT,
        DST_OUT,
        SRC_ATOP,
        DST_ATOP,
        XOR,
        MULTIPLY,
        SCREEN
    }
}
