/*
 * Implements Session on a DiskLruCache that is fetched from the supplier for every call. A key is
 * hashed to a SHA-1 hex disk key, and all fields under it are stored as one serialized HashMap in
 * the entry's single value. put starts from an empty map, merge first reads the stored map; both
 * write the whole map back. InputStream values are read fully into a Bytes wrapper and handed back
 * as fresh ByteArrayInputStreams. get reads the map once, so its Result is a snapshot that later
 * writes do not change.
 */
package de.brilaro.jkvc.disklru2;

import com.jakewharton.disklrucache.DiskLruCache;

import de.brilaro.jkvc.Entry;
import de.brilaro.jkvc.Field;
import de.brilaro.jkvc.KVCException;
import de.brilaro.jkvc.Result;
import de.brilaro.jkvc.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import std.ExceptionalSupplier;

/**
 * A session on a disk LRU cache: each key's fields are one serialized map; streams are stored as
 * their bytes. Values must be serializable.
 */
class DiskSession implements Session {
    /** supplies the store's cache, opened anew after a removeAll deleted it */
    private final ExceptionalSupplier<DiskLruCache, KVCException> mStore;

    /**
     * Because the supplier is asked on every operation, the session uses a cache reopened after
     * removeAll.
     */
    DiskSession(ExceptionalSupplier<DiskLruCache, KVCException> store) {
        mStore = store;
    }

    /** the cache allows only [a-z0-9_-]{1,64} as keys */
    private static String diskKey(String key) throws KVCException {
        try {
            // Lower-casing before hashing makes keys case independent. The 20 digest bytes become
            // 40 hex digits, which fits the cache's key rule.
            byte[] d = MessageDigest.getInstance("SHA-1").digest(key.toLowerCase().getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new KVCException(e);
        }
    }

    /**
     * Holds stream content so getObject and getBinaryStream can tell it apart from other stored
     * values and still serialize it with the map.
     */
    private static final class Bytes implements Serializable {
        final byte[] data;

        Bytes(byte[] data) {
            this.data = data;
        }
    }

    private HashMap<String, Object> read(String key) throws KVCException {
        try {
            DiskLruCache.Snapshot s = mStore.supply().get(diskKey(key));
            if (s == null) {
                return null;
            }
            // Index 0 is the only value of an entry, since the cache is opened with one value per
            // entry. The snapshot is closed in finally even if deserializing fails.
            try (ObjectInputStream in = new ObjectInputStream(s.getInputStream(0))) {
                //noinspection unchecked
                return (HashMap<String, Object>) in.readObject();
            } finally {
                s.close();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new KVCException("cannot read " + key, e);
        }
    }

    private void write(String key, HashMap<String, Object> values) throws KVCException {
        try {
            DiskLruCache.Editor editor = mStore.supply().edit(diskKey(key));
            // edit gives null while another editor is open on the same disk key.
            if (editor == null) {
                throw new KVCException("entry is being written: " + key);
            }
            // Both streams are closed before commit, so the serialized bytes are flushed first. On
            // a failed write or close the edit is aborted, and the exception reaches the outer
            // catch as a KVCException.
            try (OutputStream os = editor.newOutputStream(0); ObjectOutputStream out = new ObjectOutputStream(os)) {
                out.writeObject(values);
            } catch (IOException e) {
                editor.abort();
                throw e;
            }
            editor.commit();
        } catch (IOException e) {
            throw new KVCException("cannot write " + key, e);
        }
    }

    private static void putAll(Map<String, Object> target, Entry entry) throws KVCException {
        for (Field f : entry.getValues()) {
            Object v = f.getGenericValue();
            String name = f.getName().toLowerCase();
            // A null value removes the field: merge deletes it from the stored map, and put just
            // leaves it out.
            if (v == null) {
                target.remove(name);
            } else if (v instanceof InputStream) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The whole stream is held in memory and then closed, so the caller's stream is
                // used up by a put or merge.
                try (InputStream in = (InputStream) v) {
                    byte[] buf = new byte[16 * 1024];
                    for (int n; (n = in.read(buf)) >= 0; ) {
                        bytes.write(buf, 0, n);
                    }
                } catch (IOException e) {
                    throw new KVCException(e);
                }
                target.put(name, new Bytes(bytes.toByteArray()));
            } else {
                target.put(name, v);
            }
        }
    }

    /**
     * synchronized on this session, so its own put and merge calls do not interleave their read
     * and write.
     */
    @Override
    public synchronized void put(String key, Entry entry) throws KVCException {
        HashMap<String, Object> values = new HashMap<>();
        putAll(values, entry);
        write(key, values);
    }

    @Override
    public synchronized void merge(String key, Entry entry) throws KVCException {
        HashMap<String, Object> values = read(key);
        // With nothing stored yet, merge acts like put.
        if (values == null) {
            values = new HashMap<>();
        }
        putAll(values, entry);
        write(key, values);
    }

    @Override
    public void remove(String key) throws KVCException {
        try {
            // The boolean result is not checked, so removing an absent key is not an error.
            mStore.supply().remove(diskKey(key));
        } catch (IOException e) {
            throw new KVCException(e);
        }
    }

    @Override
    public void removeAll() throws KVCException {
        try {
            // closes the cache and removes its files; the store opens it anew for the next call of any session
            mStore.supply().delete();
        } catch (IOException e) {
            throw new KVCException(e);
        }
    }

    @Override
    public Result get(String key) throws KVCException {
        final HashMap<String, Object> values = read(key);
        if (values == null) {
            return null;
        }
        return new Result() {
            @Override
            public int getInteger(String field) throws KVCException {
                Object v = values.get(field.toLowerCase());
                // A missing field reads as 0, so a stored 0 and an absent field look the same.
                if (v == null) {
                    return 0;
                }
                // No widening between types: after setInteger("n", 5), getLong("n") throws.
                if (!(v instanceof Integer)) {
                    throw new KVCException("not an int: " + field);
                }
                return (Integer) v;
            }

            @Override
            public long getLong(String field) throws KVCException {
                Object v = values.get(field.toLowerCase());
                if (v == null) {
                    return 0;
                }
                if (!(v instanceof Long)) {
                    throw new KVCException("not a long: " + field);
                }
                return (Long) v;
            }

            @Override
            public Object getObject(String field) {
                Object v = values.get(field.toLowerCase());
                // Each call gives a new stream over the same bytes, so a binary field can be read
                // more than once.
                return v instanceof Bytes ? new ByteArrayInputStream(((Bytes) v).data) : v;
            }

            @Override
            public InputStream getBinaryStream(String field) throws KVCException {
                Object v = values.get(field.toLowerCase());
                // Unlike the numeric getters, a missing field gives null here.
                if (v == null) {
                    return null;
                }
                if (!(v instanceof Bytes)) {
                    throw new KVCException("not binary: " + field);
                }
                return new ByteArrayInputStream(((Bytes) v).data);
            }
        };
    }

    @Override
    public void close() {
        // the cache stays open for the other sessions of the store
    }
}
