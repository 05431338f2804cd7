package de.brilaro.jkvc.mem;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.SessionManager;
import de.brilaro.jkvc.SessionProvider;

/**
 * Registers an in-memory store: all its sessions share one {@link MemSession}, which lives as long
 * as the process.
 */
public class MemSessionProviderBuilder {

    private static final Map<String, Map<String, Object>> sMaps = new HashMap<>();

    /**
     * A map kept in memory for the process under the name (the same map for the same name).
     */
    public static synchronized Map<String, Object> getMap(String name) {
        Map<String, Object> m = sMaps.get(name);
        if (m == null) {
            m = Collections.synchronizedMap(new HashMap<>());
            sMaps.put(name, m);
        }
        return m;
    }

    public void register(String name) {
        final MemSession session = new MemSession();
        SessionManager.register(name, new SessionProvider() {
            @Override
            public Session createSession() {
                return session;
            }

            @Override
            public void flush() {
                // nothing is kept outside memory
            }
        });
    }
}
