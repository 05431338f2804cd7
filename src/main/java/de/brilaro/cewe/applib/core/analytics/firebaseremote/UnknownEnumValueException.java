/*
 * Checked exception thrown by the fromId lookups; its message carries the enum class name and the
 * unmatched string.
 */
package de.brilaro.cewe.applib.core.analytics.firebaseremote;

public class UnknownEnumValueException extends Exception {
    UnknownEnumValueException(Class<? extends Enum> enumClass, String unknownValue) {
        super("Unknown value for enum of " + enumClass.getName() + ": " + unknownValue);
    }
}
