/*
 * Collects named values in insertion order, keyed by the Field's lower-cased name, so names that
 * differ only in case replace one another. Each typed setter goes through set.
 */
package de.brilaro.jkvc;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields to store under one key; setting a field again replaces it.
 */
public class Entry {
    private final Map<String, Field> mFields = new LinkedHashMap<>();

    private void set(String name, Object value) {
        Field f = new Field(name, value);
        mFields.put(f.getName(), f);
    }

    public void setObject(String name, Object value) {
        set(name, value);
    }

    public void setInteger(String name, int value) {
        set(name, value);
    }

    public void setLong(String name, long value) {
        set(name, value);
    }

    public void setBinaryStream(String name, InputStream value) {
        set(name, value);
    }

    public Collection<Field> getValues() {
        // Returns a copy, so changing the returned list does not change the entry.
        return new ArrayList<>(mFields.values());
    }
}
