/*
 * Keeps named JSON values in an insertion-ordered map, filled through put, from a Java map, or by
 * parsing text with JSONTokener, and writes them back as JSON text. put rejects non-finite numbers
 * with checkNumber, drops the key for a null value and turns maps, collections and arrays into
 * JSONObject and JSONArray with wrap. The static helpers toBoolean, optNumber, writeValue,
 * numberToString and quote hold the conversion and output rules that JSONArray also calls, so
 * changing one changes reading or writing for both classes.
 */
package de.brilaro.core.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A JSON object: names mapped to values (String, Boolean, Number, JSONObject, JSONArray or
 * {@link #NULL}). The get methods throw JSONException for a missing or unconvertible value, the opt
 * methods return a default instead.
 */
public class JSONObject {
    /**
     * The JSON null value.
     */
    public static final Object NULL = new Object() {
        @Override
        public boolean equals(Object o) {
            // Equal to itself and to Java null; hashCode returns 0, the same hash Objects.hashCode
            // gives null.
            return o == this || o == null;
        }

        @Override
        public int hashCode() {
            return 0;
        }

        @Override
        public String toString() {
            return "null";
        }
    };

    /**
     * LinkedHashMap keeps keys in first-insertion order, so toString writes them in that order;
     * putting an existing key again replaces its value without moving it.
     */
    private final Map<String, Object> mMap = new LinkedHashMap<>();

    public JSONObject() {
    }

    public JSONObject(String json) {
        this(new JSONTokener(json));
    }

    /**
     * Keys become strings with String.valueOf, so a null key becomes the name null. Null values
     * are skipped, because put removes rather than stores them.
     */
    public JSONObject(Map<?, ?> map) {
        for (Map.Entry<?, ?> e : map.entrySet()) {
            put(String.valueOf(e.getKey()), e.getValue());
        }
    }

    /**
     * Parses one object from the tokener's current position. It accepts '=' as well as ':' after a
     * key, ';' as well as ',' between members, and a separator just before '}'.
     */
    public JSONObject(JSONTokener x) {
        if (x.nextClean() != '{') {
            throw x.syntaxError("a JSON object must begin with '{'");
        }
        char c = x.nextClean();
        if (c == '}') {
            return;
        }
        x.back();
        while (true) {
            // Any value other than an object or array is accepted as a key and turned into text
            // with String.valueOf.
            Object key = x.nextValue();
            if (key instanceof JSONObject || key instanceof JSONArray) {
                throw x.syntaxError("a key must be a string");
            }
            c = x.nextClean();
            if (c != ':' && c != '=') {
                throw x.syntaxError("expected ':' after a key");
            }
            // Stored directly rather than through put, so when a key appears twice the later value
            // wins.
            mMap.put(String.valueOf(key), x.nextValue());
            c = x.nextClean();
            if (c == '}') {
                return;
            }
            if (c != ',' && c != ';') {
                throw x.syntaxError("expected ',' or '}'");
            }
            // A '}' right after a separator ends the object, so {"a":1,} has one member.
            c = x.nextClean();
            if (c == '}') {
                return;
            }
            x.back();
        }
    }

    /**
     * Parses the UTF-8 JSON text of the stream.
     */
    public static JSONObject read(InputStream in) {
        return new JSONObject(new JSONTokener(in));
    }

    /**
     * Writes the JSON text as UTF-8 to the stream.
     */
    public void write(OutputStream out) throws IOException {
        // Flushes the stream but leaves it open for the caller to close.
        out.write(toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    public JSONObject put(String key, Object value) {
        if (key == null) {
            throw new JSONException("null key");
        }
        // Unlike JSONArray.put, a null value removes the key instead of storing NULL; pass NULL to
        // keep an explicit null.
        if (value == null) {
            mMap.remove(key);
        } else {
            // Checked before wrap. Values nested in maps, collections and arrays are checked too,
            // because wrap builds them through put.
            checkNumber(value);
            mMap.put(key, wrap(value));
        }
        return this;
    }

    /**
     * Maps, collections and arrays are stored as JSONObject and JSONArray.
     */
    static Object wrap(Object value) {
        // Anything that is not a map, collection or array, including NULL, is stored as given. The
        // value must not be null, because getClass would fail.
        if (value instanceof Map) {
            return new JSONObject((Map<?, ?>) value);
        }
        if (value instanceof Collection) {
            return new JSONArray((Collection<?>) value);
        }
        if (value.getClass().isArray()) {
            return new JSONArray(value);
        }
        return value;
    }

    public JSONObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    public JSONObject put(String key, int value) {
        return put(key, (Object) value);
    }

    public JSONObject put(String key, long value) {
        return put(key, (Object) value);
    }

    public JSONObject put(String key, double value) {
        return put(key, (Object) value);
    }

    static void checkNumber(Object value) {
        // Only Double and Float can hold NaN or infinity. put("x", 1.0 / 0) throws here, while a
        // finite value such as 2.5 passes.
        if (value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite())
                || value instanceof Float && (((Float) value).isNaN() || ((Float) value).isInfinite())) {
            throw new JSONException("JSON does not allow non-finite numbers");
        }
    }

    public Object remove(String key) {
        return mMap.remove(key);
    }

    public boolean has(String key) {
        // Also true for a key mapped to NULL; isNull below is true both for that case and for a
        // missing key.
        return mMap.containsKey(key);
    }

    public boolean isNull(String key) {
        Object o = mMap.get(key);
        return o == null || o == NULL;
    }

    public int length() {
        return mMap.size();
    }

    public Set<String> keySet() {
        return mMap.keySet();
    }

    public Iterator<String> keys() {
        return mMap.keySet().iterator();
    }

    public Object opt(String key) {
        return key == null ? null : mMap.get(key);
    }

    public Object get(String key) {
        // A key holding NULL comes back as NULL; only a missing key throws.
        Object o = opt(key);
        if (o == null) {
            throw new JSONException("JSONObject[" + quote(key) + "] not found");
        }
        return o;
    }

    public String getString(String key) {
        Object o = get(key);
        if (o == NULL) {
            throw new JSONException("JSONObject[" + quote(key) + "] is null");
        }
        return o instanceof String ? (String) o : String.valueOf(o);
    }

    public boolean getBoolean(String key) {
        Boolean b = toBoolean(get(key));
        if (b == null) {
            throw new JSONException("JSONObject[" + quote(key) + "] is not a boolean");
        }
        return b;
    }

    public int getInt(String key) {
        // Numeric strings are accepted and then narrowed, so "7.9" gives getInt 7, and a long too
        // large for an int wraps around.
        return toNumber(key, get(key)).intValue();
    }

    public long getLong(String key) {
        return toNumber(key, get(key)).longValue();
    }

    public double getDouble(String key) {
        return toNumber(key, get(key)).doubleValue();
    }

    public JSONObject getJSONObject(String key) {
        Object o = get(key);
        if (o instanceof JSONObject) {
            return (JSONObject) o;
        }
        throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONObject");
    }

    public JSONArray getJSONArray(String key) {
        Object o = get(key);
        if (o instanceof JSONArray) {
            return (JSONArray) o;
        }
        throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONArray");
    }

    public String optString(String key) {
        return optString(key, "");
    }

    public String optString(String key, String defaultValue) {
        Object o = opt(key);
        if (o == null || o == NULL) {
            return defaultValue;
        }
        return o instanceof String ? (String) o : String.valueOf(o);
    }

    public boolean optBoolean(String key) {
        return optBoolean(key, false);
    }

    public boolean optBoolean(String key, boolean defaultValue) {
        Boolean b = toBoolean(opt(key));
        return b == null ? defaultValue : b;
    }

    public int optInt(String key) {
        return optInt(key, 0);
    }

    public int optInt(String key, int defaultValue) {
        Number n = optNumber(opt(key));
        return n == null ? defaultValue : n.intValue();
    }

    public long optLong(String key) {
        return optLong(key, 0L);
    }

    public long optLong(String key, long defaultValue) {
        Number n = optNumber(opt(key));
        return n == null ? defaultValue : n.longValue();
    }

    public double optDouble(String key, double defaultValue) {
        Number n = optNumber(opt(key));
        return n == null ? defaultValue : n.doubleValue();
    }

    public JSONObject optJSONObject(String key) {
        Object o = opt(key);
        return o instanceof JSONObject ? (JSONObject) o : null;
    }

    public JSONArray optJSONArray(String key) {
        Object o = opt(key);
        return o instanceof JSONArray ? (JSONArray) o : null;
    }

    /**
     * Strings match true or false in any case, so "TRUE" reads as true. Numbers, NULL and other
     * strings give null, which the get methods turn into an exception and the opt methods into the
     * default.
     */
    static Boolean toBoolean(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof String) {
            if ("true".equalsIgnoreCase((String) o)) {
                return true;
            }
            if ("false".equalsIgnoreCase((String) o)) {
                return false;
            }
        }
        return null;
    }

    static Number optNumber(Object o) {
        if (o instanceof Number) {
            return (Number) o;
        }
        if (o instanceof String) {
            try {
                String s = ((String) o).trim();
                // Text without '.', 'e' or 'E' is read as a long and the rest as a double: " 42 "
                // gives 42L, "4.2" gives 4.2 and "1e3" gives 1000.0.
                if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
                    return Long.parseLong(s);
                }
                return Double.parseDouble(s);
            } catch (NumberFormatException e) {
                // Text that does not parse, including whole numbers beyond the long range, yields
                // null rather than an exception.
                return null;
            }
        }
        return null;
    }

    private static Number toNumber(Object key, Object o) {
        Number n = optNumber(o);
        if (n == null) {
            throw new JSONException("JSONObject[" + key + "] is not a number");
        }
        return n;
    }

    @Override
    public String toString() {
        StringBuilderWriter w = new StringBuilderWriter();
        try {
            write(w);
        } catch (IOException e) {
            throw new JSONException(e);
        }
        return w.toString();
    }

    void write(Writer w) throws IOException {
        w.write('{');
        boolean first = true;
        // first keeps a comma from being written before the first member, so an empty object
        // writes {}.
        for (Map.Entry<String, Object> e : mMap.entrySet()) {
            if (!first) {
                w.write(',');
            }
            first = false;
            w.write(quote(e.getKey()));
            w.write(':');
            writeValue(w, e.getValue());
        }
        w.write('}');
    }

    static void writeValue(Writer w, Object value) throws IOException {
        if (value == null || value == NULL) {
            w.write("null");
        } else if (value instanceof JSONObject) {
            ((JSONObject) value).write(w);
        } else if (value instanceof JSONArray) {
            ((JSONArray) value).write(w);
        } else if (value instanceof Map) {
            // Raw maps, collections and arrays are converted as they are written, for values that
            // were stored without going through wrap.
            new JSONObject((Map<?, ?>) value).write(w);
        } else if (value instanceof Collection) {
            new JSONArray((Collection<?>) value).write(w);
        } else if (value.getClass().isArray()) {
            new JSONArray(value).write(w);
        } else if (value instanceof Number) {
            w.write(numberToString((Number) value));
        } else if (value instanceof Boolean) {
            w.write(value.toString());
        } else {
            // Anything else, such as a Character or an enum, is written as the quoted text of its
            // toString.
            w.write(quote(value.toString()));
        }
    }

    static String numberToString(Number n) {
        if (n instanceof Double || n instanceof Float) {
            double d = n.doubleValue();
            // Whole doubles and floats smaller than 1e15 in size print without a fraction, so 3.0
            // gives 3 and -2.0f gives -2. Values such as 2.5 and 1.0E20 keep their Double.toString
            // or Float.toString form.
            if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                return Long.toString((long) d);
            }
        }
        return n.toString();
    }

    /**
     * The string as a JSON string literal, with quotes and escapes.
     */
    public static String quote(String s) {
        // A null string is written as an empty JSON string literal.
        if (s == null) {
            return "\"\"";
        }
        StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || (c >= 0x80 && c < 0xa0) || (c >= 0x2000 && c < 0x2100)) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    @Override
    public boolean equals(Object o) {
        // Compares the maps, which ignores order, so two objects with the same members in a
        // different order are equal even though their toString output differs.
        return o instanceof JSONObject && ((JSONObject) o).mMap.equals(mMap);
    }

    @Override
    public int hashCode() {
        return mMap.hashCode();
    }
}
