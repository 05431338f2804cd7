package de.brilaro.core.app;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class UtilSystem {
    private UtilSystem() {
    }

    /**
     * How many network requests may run at once: two per processor, at least 2, at most 8.
     */
    public static int getMaxSimultaneousNetworkRequests() {
        return Math.max(2, Math.min(8, 2 * Runtime.getRuntime().availableProcessors()));
    }

    /**
     * The current local time as "yyyy-MM-dd HH:mm:ss".
     */
    public static String currentTimeStamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }
}
