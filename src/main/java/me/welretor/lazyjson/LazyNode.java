/*
 * Holds one parsed JSON value as a type code plus a slice of the character array it was parsed
 * from, linked into a tree through first-child, last-child and next-sibling pointers. The parser
 * builds the tree by calling addChild in source order. Readers decode text on demand with
 * stringValue or rawText, and serialize walks the tree to write JSON again. Every node of one
 * parse shares the same buffer, so its slice indices are only meaningful against that array.
 */
package me.welretor.lazyjson;

/**
 * A parsed value as a slice [startIndex, endIndex) of the source text. Objects and arrays list
 * their children through {@link #child} and each child's {@link #next}; an object's children are
 * FIELD nodes (the key text) whose child is the value.
 */
final class LazyNode {
    /**
     * Type codes kept in type; getValueType maps them onto the public LazyType, with TRUE and
     * FALSE both becoming BOOLEAN.
     */
    static final int OBJECT = 0, ARRAY = 1, FIELD = 2, STRING = 3, INTEGER = 4, FLOAT = 5, TRUE = 6, FALSE = 7, NULL = 8;

    final int type;
    /**
     * The whole source text; startIndex and endIndex index into it.
     */
    final char[] cbuf;
    int startIndex;
    /**
     * Exclusive end. For STRING and FIELD the slice lies between the quotes; for OBJECT and ARRAY
     * it includes the brackets, e.g. [1,2] at index 0 spans 0 to 5.
     */
    int endIndex;
    LazyNode child;
    /**
     * Tail of the child list, so addChild appends without walking the list; it is set whenever
     * child is.
     */
    LazyNode lastChild;
    LazyNode next;
    /** set when the node differs from its source slice */
    boolean dirty;

    LazyNode(int type, char[] cbuf, int startIndex) {
        this.type = type;
        this.cbuf = cbuf;
        this.startIndex = startIndex;
    }

    void addChild(LazyNode n) {
        if (child == null) {
            child = n;
        } else {
            lastChild.next = n;
        }
        lastChild = n;
    }

    /**
     * The walk recurses through children, and since a FIELD's child is its value, values nested
     * inside objects are covered too.
     */
    boolean isDirty() {
        if (dirty) {
            return true;
        }
        for (LazyNode c = child; c != null; c = c.next) {
            if (c.isDirty()) {
                return true;
            }
        }
        return false;
    }

    int getChildCount() {
        int n = 0;
        for (LazyNode c = child; c != null; c = c.next) {
            n++;
        }
        return n;
    }

    LazyType getValueType() {
        switch (type) {
            case OBJECT: return LazyType.OBJECT;
            case ARRAY: return LazyType.ARRAY;
            case STRING: return LazyType.STRING;
            case INTEGER: return LazyType.INTEGER;
            case FLOAT: return LazyType.FLOAT;
            case TRUE:
            case FALSE: return LazyType.BOOLEAN;
            // FIELD, like NULL, falls through to here and reads as NULL.
            default: return LazyType.NULL;
        }
    }

    String rawText() {
        return new String(cbuf, startIndex, endIndex - startIndex);
    }

    /**
     * The decoded text of a string or field node (the slice is between the quotes).
     */
    String stringValue() {
        // Decoding never lengthens the text (an escape of 2 or 6 chars becomes 1), so the slice
        // length is enough capacity.
        StringBuilder sb = new StringBuilder(endIndex - startIndex);
        for (int i = startIndex; i < endIndex; i++) {
            char c = cbuf[i];
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            // Step past the backslash to the escape letter; a letter without its own case, such as
            // a quote or slash, is appended as itself.
            char e = cbuf[++i];
            switch (e) {
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    sb.append((char) Integer.parseInt(new String(cbuf, i + 1, 4), 16));
                    i += 4;
                    break;
                default: sb.append(e);
            }
        }
        return sb.toString();
    }

    /**
     * Writes the node as JSON text.
     */
    void serialize(StringBuilder sb) {
        switch (type) {
            case OBJECT:
                sb.append('{');
                for (LazyNode f = child; f != null; f = f.next) {
                    if (f != child) {
                        sb.append(',');
                    }
                    // Keys are decoded and quoted again rather than copied, so their escapes are
                    // rewritten the same way string values are.
                    quote(sb, f.stringValue());
                    sb.append(':');
                    f.child.serialize(sb);
                }
                sb.append('}');
                break;
            case ARRAY:
                sb.append('[');
                for (LazyNode v = child; v != null; v = v.next) {
                    if (v != child) {
                        sb.append(',');
                    }
                    v.serialize(sb);
                }
                sb.append(']');
                break;
            case STRING:
                quote(sb, stringValue());
                break;
            default:
                // Numbers and literals are copied verbatim from their slice.
                sb.append(cbuf, startIndex, endIndex - startIndex);
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }
}
