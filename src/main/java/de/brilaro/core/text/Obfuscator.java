package de.brilaro.core.text;

import java.util.regex.Pattern;

/**
 * Makes text safe for logs: in a URL the user info and the values of query parameters (which may
 * carry tokens or keys) are replaced by "***"; scheme, host and path stay readable.
 */
public final class Obfuscator {
    private static final Pattern USER_INFO = Pattern.compile("(://)[^/@?#]*@");
    private static final Pattern QUERY_VALUE = Pattern.compile("([?&;][^=&#]*=)[^&#;]*");

    private Obfuscator() {
    }

    public static String obfuscateString(String s) {
        if (s == null) {
            return null;
        }
        String out = USER_INFO.matcher(s).replaceAll("$1***@");
        return QUERY_VALUE.matcher(out).replaceAll("$1***");
    }
}
