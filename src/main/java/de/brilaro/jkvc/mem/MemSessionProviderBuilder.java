package de.brilaro.jkvc.mem;

import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.SessionManager;
import de.brilaro.jkvc.SessionProvider;

/**
 * Registers an in-memory store: all its sessions share one {@link MemSession}, which lives as long
 * as the process.
 */
public class MemSessionProviderBuilder {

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
