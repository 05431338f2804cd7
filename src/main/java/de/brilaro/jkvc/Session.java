package de.brilaro.jkvc;

/**
 * Access to one key value store; keys are case independent.
 */
public interface Session {
    /**
     * Stores the entry under the key, replacing what was there.
     */
    void put(String key, Entry entry) throws KVCException;

    /**
     * Adds the entry's fields to what is stored under the key.
     */
    void merge(String key, Entry entry) throws KVCException;

    void remove(String key) throws KVCException;

    void removeAll() throws KVCException;

    /**
     * @return null if nothing is stored under the key
     */
    Result get(String key) throws KVCException;

    void close() throws KVCException;
}
