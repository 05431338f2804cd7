package de.brilaro.jkvc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The registry of stores by name.
 */
public final class SessionManager {
    private static final Map<String, SessionProvider> sProviders = new HashMap<>();

    private SessionManager() {
    }

    public static synchronized void register(String name, SessionProvider provider) {
        sProviders.put(name, provider);
    }

    public static synchronized boolean hasSessionProvider(String name) {
        return sProviders.containsKey(name);
    }

    /**
     * @throws IllegalArgumentException for a name nothing is registered under
     */
    public static synchronized SessionProvider getSessionProvider(String name) {
        SessionProvider p = sProviders.get(name);
        if (p == null) {
            throw new IllegalArgumentException("unknown session provider: " + name);
        }
        return p;
    }

    /**
     * A session of the store registered under the name; an unknown name or a failing store is an
     * IllegalStateException.
     */
    public static Session createSession(String name) {
        try {
            return getSessionProvider(name).createSession();
        } catch (KVCException e) {
            throw new IllegalStateException("cannot open session " + name, e);
        }
    }

    /**
     * Flushes every store; a failing store does not stop the others.
     */
    public static void flushAll() {
        List<SessionProvider> all;
        synchronized (SessionManager.class) {
            all = new ArrayList<>(sProviders.values());
        }
        for (SessionProvider p : all) {
            try {
                p.flush();
            } catch (KVCException e) {
                org.slf4j.LoggerFactory.getLogger(SessionManager.class).warn("flush failed", e);
            }
        }
    }
}
