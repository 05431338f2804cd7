/*
 * Holds JSON values in insertion order in a list, built from a Java collection or array, through
 * put, or by parsing text with JSONTokener. Each put first rejects non-finite numbers with
 * JSONObject.checkNumber, then stores null as JSONObject.NULL and converts maps, collections and
 * arrays with JSONObject.wrap. Reads follow the get/opt split of JSONObject and use its conversion
 * helpers. join and toString write each element with JSONObject.writeValue.
 */
package de.brilaro.core.json;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered sequence of JSON values; see {@link JSONObject} for the value types and the get/opt
 * rules.
 */
public class JSONArray implements Iterable<Object> {
    /**
     * put stores JSON null as JSONObject.NULL rather than Java null, which lets get tell an
     * explicit null apart from a missing index.
     */
    private final List<Object> mList = new ArrayList<>();

    public JSONArray() {
    }

    public JSONArray(String json) {
        this(new JSONTokener(json));
    }

    /**
     * A null collection gives an empty array; each element goes through put, so nested lists and
     * maps become JSONArray and JSONObject.
     */
    public JSONArray(Collection<?> values) {
        if (values != null) {
            for (Object o : values) {
                put(o);
            }
        }
    }

    /**
     * An array of the elements of a Java array.
     */
    public JSONArray(Object array) {
        if (!array.getClass().isArray()) {
            throw new JSONException("not an array: " + array.getClass());
        }
        for (int i = 0, n = Array.getLength(array); i < n; i++) {
            put(Array.get(array, i));
        }
    }

    /**
     * Parses from the tokener's current position and returns right after the closing ']'. It
     * accepts ';' as well as ',' between elements, and a separator just before ']'.
     */
    public JSONArray(JSONTokener x) {
        if (x.nextClean() != '[') {
            throw x.syntaxError("a JSON array must begin with '['");
        }
        char c = x.nextClean();
        if (c == ']') {
            return;
        }
        x.back();
        while (true) {
            c = x.nextClean();
            // A separator where a value should be stands for a missing element, stored as NULL, so
            // [1,,2] parses to 1, null, 2.
            if (c == ',') {
                x.back();
                mList.add(JSONObject.NULL);
            } else {
                x.back();
                mList.add(x.nextValue());
            }
            c = x.nextClean();
            if (c == ']') {
                return;
            }
            if (c != ',' && c != ';') {
                throw x.syntaxError("expected ',' or ']'");
            }
            // A ']' right after a separator ends the array, so [1,2,] has length 2.
            c = x.nextClean();
            if (c == ']') {
                return;
            }
            x.back();
        }
    }

    public int length() {
        return mList.size();
    }

    public JSONArray put(Object value) {
        JSONObject.checkNumber(value);
        mList.add(value == null ? JSONObject.NULL : JSONObject.wrap(value));
        return this;
    }

    public JSONArray put(boolean value) {
        return put((Object) value);
    }

    public JSONArray put(int value) {
        return put((Object) value);
    }

    public JSONArray put(long value) {
        return put((Object) value);
    }

    public JSONArray put(double value) {
        return put((Object) value);
    }

    /**
     * Sets the value at the index, filling a gap with nulls.
     */
    public JSONArray put(int index, Object value) {
        if (index < 0) {
            throw new JSONException("JSONArray[" + index + "] not found");
        }
        JSONObject.checkNumber(value);
        // Pads with NULL up to the index. On an array of length 2, put(4, x) adds three NULLs and
        // then overwrites the last one, giving length 5.
        while (mList.size() <= index) {
            mList.add(JSONObject.NULL);
        }
        mList.set(index, value == null ? JSONObject.NULL : JSONObject.wrap(value));
        return this;
    }

    public Object remove(int index) {
        // An out-of-range index returns null instead of throwing; in range, the later elements
        // shift down by one.
        return index >= 0 && index < mList.size() ? mList.remove(index) : null;
    }

    public Object opt(int index) {
        return index >= 0 && index < mList.size() ? mList.get(index) : null;
    }

    public Object get(int index) {
        // An explicit JSON null comes back as NULL; only a missing index throws.
        Object o = opt(index);
        if (o == null) {
            throw new JSONException("JSONArray[" + index + "] not found");
        }
        return o;
    }

    public boolean isNull(int index) {
        Object o = opt(index);
        return o == null || o == JSONObject.NULL;
    }

    public String getString(int index) {
        Object o = get(index);
        if (o == JSONObject.NULL) {
            throw new JSONException("JSONArray[" + index + "] is null");
        }
        // Non-strings are turned into text with String.valueOf, so the number 5 gives "5" and a
        // nested object gives its JSON text.
        return o instanceof String ? (String) o : String.valueOf(o);
    }

    public boolean getBoolean(int index) {
        // Accepts a Boolean or the string true or false in any case; anything else, NULL included,
        // throws.
        Boolean b = JSONObject.toBoolean(get(index));
        if (b == null) {
            throw new JSONException("JSONArray[" + index + "] is not a boolean");
        }
        return b;
    }

    public int getInt(int index) {
        return number(index).intValue();
    }

    public long getLong(int index) {
        return number(index).longValue();
    }

    public double getDouble(int index) {
        return number(index).doubleValue();
    }

    /**
     * Numeric strings count too, parsed by JSONObject.optNumber. The accessors above then narrow
     * the result, so an element 3.9 gives getInt 3.
     */
    private Number number(int index) {
        Number n = JSONObject.optNumber(get(index));
        if (n == null) {
            throw new JSONException("JSONArray[" + index + "] is not a number");
        }
        return n;
    }

    public JSONObject getJSONObject(int index) {
        Object o = get(index);
        if (o instanceof JSONObject) {
            return (JSONObject) o;
        }
        throw new JSONException("JSONArray[" + index + "] is not a JSONObject");
    }

    public JSONArray getJSONArray(int index) {
        Object o = get(index);
        if (o instanceof JSONArray) {
            return (JSONArray) o;
        }
        throw new JSONException("JSONArray[" + index + "] is not a JSONArray");
    }

    public String optString(int index) {
        return optString(index, "");
    }

    public String optString(int index, String defaultValue) {
        Object o = opt(index);
        if (o == null || o == JSONObject.NULL) {
            return defaultValue;
        }
        return o instanceof String ? (String) o : String.valueOf(o);
    }

    public int optInt(int index, int defaultValue) {
        // Missing, null and non-numeric elements give the default instead of an exception.
        Number n = JSONObject.optNumber(opt(index));
        return n == null ? defaultValue : n.intValue();
    }

    public JSONObject optJSONObject(int index) {
        Object o = opt(index);
        return o instanceof JSONObject ? (JSONObject) o : null;
    }

    public JSONArray optJSONArray(int index) {
        Object o = opt(index);
        return o instanceof JSONArray ? (JSONArray) o : null;
    }

    /**
     * The values' JSON texts joined by the separator.
     */
    public String join(String separator) {
        StringBuilderWriter w = new StringBuilderWriter();
        try {
            for (int i = 0; i < mList.size(); i++) {
                if (i > 0) {
                    w.write(separator);
                }
                // Each element is written as JSON, so strings are quoted and escaped: "a", 1 and
                // NULL joined by "," give "a",1,null.
                JSONObject.writeValue(w, mList.get(i));
            }
        } catch (IOException e) {
            throw new JSONException(e);
        }
        return w.toString();
    }

    @Override
    public Iterator<Object> iterator() {
        // Returns the list's own iterator, so removing through it changes this array.
        return mList.iterator();
    }

    @Override
    public String toString() {
        return "[" + join(",") + "]";
    }

    void write(Writer w) throws IOException {
        w.write(toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JSONArray && ((JSONArray) o).mList.equals(mList);
    }

    @Override
    public int hashCode() {
        return mList.hashCode();
    }
}
