/*
 * Helper that turns a null string into an empty one and returns any other string unchanged.
 */
package com.google.android.gms.internal.mlkit_vision_label_common;

import java.util.logging.Logger;

final class Strings {
    private static final Logger logger = Logger.getLogger(Strings.class.getName());

    private Strings() {
    }

    static String orEmpty(String nullable) {
        return nullable == null ? "" : nullable;
    }
}
