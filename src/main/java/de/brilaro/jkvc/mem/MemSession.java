package de.brilaro.jkvc.mem;

import de.brilaro.jkvc.Entry;
import de.brilaro.jkvc.Field;
import de.brilaro.jkvc.KVCException;
import de.brilaro.jkvc.Result;
import de.brilaro.jkvc.Session;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is the in memory implementation of the key value cache interface containing
 * the following implementation notes:
 * <ul>
 *     <li>no persistence of any kind</li>
 *     <li>all data is stored in letter case independent manner, see {@link #put(String, de.brilaro.jkvc.Entry)} </li>
 *     <li>this implementation may store any amount of data.</li>
 *     <li>concurrency and thread safety is ensured by the usage of concurrent hash map</li>
 * </ul>
 */
public class MemSession implements Session {
    /**
     * A globally synchronized store to safely keep the current state
     */
    private Map<String, Map<String, Object>> data = new ConcurrentHashMap<String, Map<String, Object>>(100, 0.9f, 1);

    /**
     * Initial capacity 20, load factor 0.9 and concurrency level 1. ConcurrentHashMap rejects null
     * values, so a field without a value can only be left out, never stored.
     */
    private Map<String, Object> createValueMap() {
        return new ConcurrentHashMap<String, Object>(20, 0.9f, 1);
    }

    /**
     * {@inheritDoc}
     *
     * @param key   must not be null and is stored in the case independent manner using {@link String#toLowerCase()}, using
     *              the default locale.
     * @throws de.brilaro.jkvc.KVCException
     *          on any error.
     */
    @Override
    public void put(String key, Entry entry) throws KVCException {
        // Lowercasing uses the default locale, so "Key" and "KEY" address one entry. A null key
        // throws NullPointerException here, before the store is touched.
        key = key.toLowerCase();
        // put always starts from a fresh map, so fields stored earlier under this key are dropped
        // rather than merged. A field with a null value ends up absent.
        Map<String, Object> valueMap = createValueMap();
        for (Field f : entry.getValues()) {
            if (f.getGenericValue() == null) {
                valueMap.remove(f.getName().toLowerCase());
            }else{
                valueMap.put(f.getName().toLowerCase(), f.getGenericValue());
            }
        }

        // The whole map is replaced in one step. A Result handed out earlier keeps the old map and
        // does not see this entry.
        data.put(key, valueMap);
    }


    /**
     * {@inheritDoc}
     *
     * @param key   must not be null and is stored in the case independent manner using {@link String#toLowerCase()}, using
     *              the default locale.
     * @throws de.brilaro.jkvc.KVCException
     *          on any error.
     */
    @Override
    public void merge(String key, Entry entry) throws KVCException {
        key = key.toLowerCase();
        // merge changes an existing map in place. Any Result already holding that map sees the
        // merged fields at once.
        Map<String, Object> valueMap = data.computeIfAbsent(key, k -> createValueMap());
        // Locking the value map keeps two merges on the same stored map from interleaving their
        // field writes. put takes no such lock.
        synchronized (valueMap) {
            for (Field f : entry.getValues()) {
                if (f.getGenericValue() == null) {
                    valueMap.remove(f.getName().toLowerCase());
                } else {
                    valueMap.put(f.getName().toLowerCase(), f.getGenericValue());
                }
            }
            data.putIfAbsent(key, valueMap);

        }
    }

    /**
     * {@inheritDoc}
     *
     * @param key must not be null and is looked up in the case independent manner using {@link String#toLowerCase()}, using
     *            the default locale.
     * @throws de.brilaro.jkvc.KVCException
     *          on any error.
     */
    @Override
    public void remove(String key) throws KVCException {
        data.remove(key.toLowerCase());
    }

    /**
     * {@inheritDoc}
     *
     * @throws de.brilaro.jkvc.KVCException
     *          on any error.
     */
    @Override
    public void removeAll() throws KVCException {
        // This only empties the outer store. Results handed out earlier keep their own field maps.
        data.clear();
    }

    /**
     * {@inheritDoc}
     *
     * @param key must not be null and is looked up in the case independent manner using {@link String#toLowerCase()}, using
     *            the default locale.
     * @return null if there is no such value under the given key
     * @throws de.brilaro.jkvc.KVCException
     *          on any error.
     */
    @Override
    public Result get(String key) throws KVCException {
        key = key.toLowerCase();
        Map<String, Object> valueMap = data.get(key);
        if (valueMap == null) {
            return null;
        } else {
            return new ImplRes(key, valueMap);
        }
    }

    /**
     * Nothing is held outside the map, so closing keeps all data in place.
     */
    @Override
    public void close() throws KVCException {
    }


    /**
     * Holds the stored map itself, not a copy, so later merges into it are visible through this
     * object.
     */
    private static class ImplRes implements Result {
        private final Map<String, Object> values;

        public ImplRes(String key, Map<String, Object> values) {
            this.values = values;
        }

        /**
         * {@inheritDoc}
         *
         * @param field must not be null and is looked up in the case independent manner using {@link String#toLowerCase()}, using
         *              the default locale.
         * @return 0 if there is no such value under the given key
         */
        @Override
        public int getInteger(String field) throws KVCException {
            field = field.toLowerCase();
            try {
                // A missing field gives null, and unboxing null throws NullPointerException, which
                // maps to 0. A value of another type, including a Long, becomes a KVCException.
                return ((Integer) values.get(field)).intValue();
            } catch (ClassCastException e) {
                throw new KVCException(e);
            } catch (NullPointerException e) {
                return 0;
            }
        }

        /**
         * {@inheritDoc}
         *
         * @param field must not be null and is looked up in the case independent manner using {@link String#toLowerCase()}, using
         *              the default locale.
         * @return 0 if there is no such value under the given key
         */
        @Override
        public long getLong(String field) throws KVCException {
            field = field.toLowerCase();
            try {
                // No widening happens here. A stored Integer fails the cast and becomes a
                // KVCException.
                return ((Long) values.get(field)).longValue();
            } catch (ClassCastException e) {
                throw new KVCException(e);
            } catch (NullPointerException e) {
                return 0;
            }
        }

        /**
         * {@inheritDoc}
         *
         * @param field must not be null and is looked up in the case independent manner using {@link String#toLowerCase()}, using
         *              the default locale.
         * @return null if there is no such value under the given key
         */
        @Override
        public Object getObject(String field) throws KVCException {
            field = field.toLowerCase();
            try {
                return values.get(field);
            } catch (ClassCastException e) {
                throw new KVCException(e);
            }
        }

        /**
         * {@inheritDoc}
         *
         * @param field must not be null and is looked up in the case independent manner using {@link String#toLowerCase()}, using
         *              the default locale.
         * @return null if there is no such value under the given key
         */
        @Override
        public InputStream getBinaryStream(String field) throws KVCException {
            field = field.toLowerCase();
            try {
                // Every call returns the same stored stream object. Bytes read by one caller are
                // gone for the next.
                return ((InputStream) values.get(field));
            } catch (ClassCastException e) {
                throw new KVCException(e);
            }
        }
    }

}
