package de.brilaro.core.codec.binary;

/**
 * Base64 with flags: NO_PADDING drops the trailing '=', NO_WRAP gives one line (otherwise lines
 * of 76 characters), CRLF ends lines with CR LF, URL_SAFE uses '-' and '_'.
 */
public final class Base64 {
    public static final int DEFAULT = 0;
    public static final int NO_PADDING = 1;
    public static final int NO_WRAP = 2;
    public static final int CRLF = 4;
    public static final int URL_SAFE = 8;

    private Base64() {
    }

    public static String encodeToString(byte[] input, int flags) {
        java.util.Base64.Encoder enc;
        if ((flags & NO_WRAP) != 0) {
            enc = (flags & URL_SAFE) != 0 ? java.util.Base64.getUrlEncoder() : java.util.Base64.getEncoder();
        } else {
            enc = java.util.Base64.getMimeEncoder(76, (flags & CRLF) != 0 ? new byte[]{'\r', '\n'} : new byte[]{'\n'});
        }
        if ((flags & NO_PADDING) != 0) {
            enc = enc.withoutPadding();
        }
        String s = enc.encodeToString(input);
        if ((flags & URL_SAFE) != 0 && (flags & NO_WRAP) == 0) {
            s = s.replace('+', '-').replace('/', '_');
        }
        if ((flags & NO_WRAP) == 0 && input.length > 0) {
            s += (flags & CRLF) != 0 ? "\r\n" : "\n";
        }
        return s;
    }

    /**
     * Decodes text of either alphabet, with or without padding and line breaks.
     */
    public static byte[] decode(String input, int flags) {
        String s = input.replaceAll("\\s", "").replace('-', '+').replace('_', '/');
        while (s.length() % 4 != 0) {
            s += "=";
        }
        return java.util.Base64.getDecoder().decode(s);
    }
}
