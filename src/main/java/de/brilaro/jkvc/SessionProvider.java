package de.brilaro.jkvc;

/**
 * A registered store; its sessions all see the same data.
 */
public interface SessionProvider {
    Session createSession() throws KVCException;

    /**
     * Writes out or trims what the store keeps pending.
     */
    void flush() throws KVCException;
}
