/*
 * Static checks that throw java.lang.AssertionError when a condition fails. Every method ends in
 * fail(String).
 */
package de.brilaro.core.lang;

public class Assert {

    public static void assertTrue(String message, boolean condition) {
       if (!condition) {
         fail(message);
       }
     }

    public static void assertTrue(boolean condition) {
        assertTrue(null, condition);
    }

    public static void assertFalse(String message, boolean condition) {
       assertTrue(message, !condition);
     }

    public static void assertFalse(boolean condition) {
        assertFalse(null,condition);
    }

    public static void fail(String message) {
        // AssertionError(Object) would turn null into the text "null", so a missing message
        // becomes empty instead.
        throw new AssertionError(message == null ? "" : message);
    }

    public static void fail() {
        fail(null);
    }

    public static class AssertionFailedError extends Error {
        public AssertionFailedError(String msg) {
            super(msg);
        }
    }
}
