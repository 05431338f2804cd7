/*
 * Reads a JSON array by position from a parsed node tree: the public constructor parses the text
 * and rejects any other root, and each getter finds the child node and converts it with the static
 * as helpers, which are package visible so other classes of the package can use them. Type and
 * format failures throw LazyException.
 */
package me.welretor.lazyjson;

/**
 * A JSON array whose values are decoded only when read.
 */
public class LazyArray extends LazyElement {

    public LazyArray(String json) throws LazyException {
        super(parseArray(json));
    }

    LazyArray(LazyNode root) {
        super(root);
    }

    private static LazyNode parseArray(String json) {
        LazyNode n = new LazyParser(json).parse();
        if (n.type != LazyNode.ARRAY) {
            throw new LazyException("not an array");
        }
        return n;
    }

    /**
     * Walks the sibling chain from the first child, so a lookup costs index steps; index 2 returns
     * the third value, and a negative index or one past the end throws.
     */
    private LazyNode value(int index) {
        int i = 0;
        for (LazyNode v = root.child; v != null; v = v.next, i++) {
            if (i == index) {
                return v;
            }
        }
        throw new LazyException("no index " + index);
    }

    public LazyType getType(int index) {
        return value(index).getValueType();
    }

    public String getString(int index) {
        return asString(value(index));
    }

    public long getLong(int index) {
        return asLong(value(index));
    }

    public double getDouble(int index) {
        return asDouble(value(index));
    }

    public boolean getBoolean(int index) {
        return asBoolean(value(index));
    }

    public LazyObject getJSONObject(int index) {
        return asObject(value(index));
    }

    public LazyArray getJSONArray(int index) {
        return asArray(value(index));
    }

    /**
     * JSON null gives Java null; numbers, booleans and the like give their raw text, e.g. 12 as
     * "12".
     */
    static String asString(LazyNode n) {
        if (n.type == LazyNode.NULL) {
            return null;
        }
        return n.type == LazyNode.STRING ? n.stringValue() : n.rawText();
    }

    static long asLong(LazyNode n) {
        try {
            // A float truncates toward zero, e.g. 3.9 gives 3; a quoted number is parsed after
            // trimming, so " 42 " gives 42 while "3.5" throws.
            return n.type == LazyNode.FLOAT ? (long) Double.parseDouble(n.rawText()) : Long.parseLong(numberText(n));
        } catch (NumberFormatException e) {
            throw new LazyException("not a number: " + n.rawText());
        }
    }

    static double asDouble(LazyNode n) {
        try {
            return Double.parseDouble(numberText(n));
        } catch (NumberFormatException e) {
            throw new LazyException("not a number: " + n.rawText());
        }
    }

    private static String numberText(LazyNode n) {
        return n.type == LazyNode.STRING ? n.stringValue().trim() : n.rawText();
    }

    /**
     * Only the literals true and false count; the string "true" throws.
     */
    static boolean asBoolean(LazyNode n) {
        if (n.type == LazyNode.TRUE) {
            return true;
        }
        if (n.type == LazyNode.FALSE) {
            return false;
        }
        throw new LazyException("not a boolean: " + n.rawText());
    }

    static LazyObject asObject(LazyNode n) {
        if (n.type != LazyNode.OBJECT) {
            throw new LazyException("not an object: " + n.rawText());
        }
        return new LazyObject(n);
    }

    static LazyArray asArray(LazyNode n) {
        if (n.type != LazyNode.ARRAY) {
            throw new LazyException("not an array: " + n.rawText());
        }
        return new LazyArray(n);
    }

    @Override
    protected String serializeElementToString() {
        StringBuilder sb = new StringBuilder();
        root.serialize(sb);
        return sb.toString();
    }

    @Override
    public LazyType getType() {
        return LazyType.ARRAY;
    }
}
