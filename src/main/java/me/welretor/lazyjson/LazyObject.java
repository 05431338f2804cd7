/*
 * Wraps an OBJECT node and answers each lookup by walking its FIELD children in source order,
 * decoding every key as it compares; nothing is cached. The typed getters find the value node
 * through value, which fails on a missing key, and hand it to static conversion helpers of
 * LazyArray.
 */
package me.welretor.lazyjson;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A JSON object whose values are decoded only when read.
 */
public class LazyObject extends LazyElement {

    public LazyObject(String json) throws LazyException {
        super(parseObject(json));
    }

    LazyObject(LazyNode root) {
        super(root);
    }

    /**
     * The whole text is parsed first, so bad JSON fails in the parser; a valid root of another
     * kind, such as [1], is then rejected here.
     */
    private static LazyNode parseObject(String json) {
        LazyNode n = new LazyParser(json).parse();
        if (n.type != LazyNode.OBJECT) {
            throw new LazyException("not an object");
        }
        return n;
    }

    /**
     * Returns the value node of the first field whose decoded key equals key, or null; with
     * duplicate keys the earlier one wins.
     */
    private LazyNode field(String key) {
        for (LazyNode f = root.child; f != null; f = f.next) {
            if (f.stringValue().equals(key)) {
                return f.child;
            }
        }
        return null;
    }

    private LazyNode value(String key) {
        LazyNode v = field(key);
        if (v == null) {
            throw new LazyException("no field " + key);
        }
        return v;
    }

    /**
     * A LinkedHashSet keeps source order and leaves one entry for a key that appears more than
     * once.
     */
    public Set<String> keySet() {
        Set<String> keys = new LinkedHashSet<>();
        for (LazyNode f = root.child; f != null; f = f.next) {
            keys.add(f.stringValue());
        }
        return keys;
    }

    public boolean has(String key) {
        return field(key) != null;
    }

    public LazyType getType(String key) {
        return value(key).getValueType();
    }

    public String getString(String key) {
        return LazyArray.asString(value(key));
    }

    public long getLong(String key) {
        return LazyArray.asLong(value(key));
    }

    public double getDouble(String key) {
        return LazyArray.asDouble(value(key));
    }

    public boolean getBoolean(String key) {
        return LazyArray.asBoolean(value(key));
    }

    public LazyObject getJSONObject(String key) {
        return LazyArray.asObject(value(key));
    }

    public LazyArray getJSONArray(String key) {
        return LazyArray.asArray(value(key));
    }

    @Override
    protected String serializeElementToString() {
        // Rebuilt from the node tree rather than copied from the source, so whitespace is dropped
        // and string escapes are normalized.
        StringBuilder sb = new StringBuilder();
        root.serialize(sb);
        return sb.toString();
    }

    @Override
    public LazyType getType() {
        return LazyType.OBJECT;
    }
}
