/*
 * A checked failure of encoding; UtilBitmap turns it into an EncErr of type Unsupported.
 */
package com.brilaro.wdg;

public class EncodingException extends Exception {

    public EncodingException(String message) {
        super(message);
    }

    public EncodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
