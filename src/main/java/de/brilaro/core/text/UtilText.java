/*
 * Static text helpers: null-tolerant emptiness and blankness tests, joining and splitting around a
 * separator, and UTF-8 conversion to bytes and to files.
 */
package de.brilaro.core.text;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class UtilText {
    private UtilText() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    /**
     * True for null, empty and whitespace-only text.
     */
    public static boolean isBlank(CharSequence s) {
        if (s == null) {
            return true;
        }
        // Whitespace is judged by Character.isWhitespace, so a non-breaking space counts as text.
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }

    /**
     * The separator goes only between items: [a, b, c] with ", " gives "a, b, c", one item gives
     * just that item, and no items give an empty string; a null item is appended as "null".
     */
    public static String join(Iterable<?> items, CharSequence separator) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object o : items) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            sb.append(o);
        }
        return sb.toString();
    }

    public static String join(Iterable<?> items, char separator) {
        return join(items, String.valueOf(separator));
    }

    public static String join(Object[] items, CharSequence separator) {
        return join(Arrays.asList(items), separator);
    }

    public static String join(Object[] items, char separator) {
        return join(Arrays.asList(items), String.valueOf(separator));
    }

    /**
     * Splits at every separator; empty parts are kept.
     */
    public static String[] split(String text, char separator) {
        // Each separator closes a part: "a,,b," split at ',' gives ["a", "", "b", ""], and an
        // empty text gives [""].
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == separator) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        // The text after the last separator is always added, so the result has one more part than
        // there are separators.
        parts.add(text.substring(start));
        return parts.toArray(new String[0]);
    }

    public static byte[] asBytesUTFCustom(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static String readUTF(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static void writeUTF(File file, String text) throws IOException {
        // Files.write with no options creates the file or truncates an existing one.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A date format of the pattern in the default locale.
     */
    public static java.text.SimpleDateFormat createSimpleDateFormat(String pattern) {
        // Each call returns a new instance; SimpleDateFormat is not thread-safe, so one instance
        // should not be shared across threads.
        return new java.text.SimpleDateFormat(pattern, java.util.Locale.getDefault());
    }
}
