/*
 * Checks the JSON classes against text shaped like the responses the callers read. Typed getters
 * throw on missing or mismatched keys, opt getters fall back to defaults, single quotes are
 * accepted, and writing escapes text and drops null values. The last test writes an object to a
 * byte stream, reads it back both through read and through a tokener over a stream, and compares
 * the printed forms.
 */
package de.brilaro.core.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reading and writing JSON the way the callers do.
 */
public class JSONObjectTest {

    @Test
    public void readsNestedValuesWithGetAndOpt() {
        // 12345678901 is beyond the int range, so the text checks that getLong keeps the full
        // value.
        JSONObject o = new JSONObject("{\"id\":\"p1\",\"count\":3,\"size\":12345678901,\"lat\":52.5,"
                + "\"forceLock\":true,\"media$group\":{\"media$content\":[{\"url\":\"a\"},{\"url\":\"b\"}]},\"none\":null}");

        assertEquals("p1", o.getString("id"));
        assertEquals(3, o.getInt("count"));
        assertEquals(12345678901L, o.getLong("size"));
        assertEquals(52.5, o.getDouble("lat"), 0);
        assertTrue(o.optBoolean("forceLock", false));
        JSONArray mms = o.optJSONObject("media$group").optJSONArray("media$content");
        assertEquals("b", mms.getJSONObject(mms.length() - 1).getString("url"));
        // optString with no default gives an empty string for a missing key.
        assertEquals("", o.optString("Message"));
        // A JSON null counts as absent for optString, so the default applies, while isNull still
        // reports it.
        assertEquals("x", o.optString("none", "x"));
        assertTrue(o.isNull("none"));
        // A value of the wrong type gives null from optJSONArray, not an exception.
        assertNull(o.optJSONArray("id"));
        assertEquals(7, o.optInt("missing", 7));
    }

    @Test
    public void acceptsSingleQuotedText() {
        JSONObject o = new JSONObject("{'access_token':'TOKEN','expires_in':3600}");
        assertEquals("TOKEN", o.getString("access_token"));
        assertEquals(3600, o.getInt("expires_in"));
    }

    @Test
    public void missingOrWrongValuesAndBadTextThrow() {
        JSONObject o = new JSONObject("{\"a\":\"text\"}");
        try {
            o.getString("b");
            fail();
        } catch (JSONException expected) {
        }
        try {
            // A string that is not a number makes getInt throw.
            o.getInt("a");
            fail();
        } catch (JSONException expected) {
        }
        try {
            // A missing closing brace or bracket must fail instead of giving back a partial
            // object.
            new JSONObject("{\"a\":1");
            fail();
        } catch (JSONException expected) {
        }
        try {
            new JSONArray("[1,2");
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void writesAndReadsBackThroughStreams() throws Exception {
        JSONArray list = new JSONArray();
        // put returns the array itself, which is what lets the calls chain.
        list.put("x").put(2).put(true).put(new JSONObject().put("k", "v"));
        JSONObject o = new JSONObject();
        o.put("text", "quote \" backslash \\ newline \n tab \t ü");
        // 1.0 is printed as 1, as the expected text below shows, while 0.25 keeps its fraction.
        o.put("n", 1.0);
        o.put("d", 0.25);
        o.put("list", list);
        // Putting null removes the key, so has is false and gone does not appear in the output.
        o.put("gone", (Object) null);

        assertFalse(o.has("gone"));
        // Quote, backslash, newline and tab are escaped, and the non-ASCII letter is written as it
        // is.
        assertEquals("{\"text\":\"quote \\\" backslash \\\\ newline \\n tab \\t ü\",\"n\":1,\"d\":0.25,"
                + "\"list\":[\"x\",2,true,{\"k\":\"v\"}]}", o.toString());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        o.write(out);
        JSONObject back = JSONObject.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(o.toString(), back.toString());
        assertEquals("quote \" backslash \\ newline \n tab \t ü", back.getString("text"));
        assertEquals("v", back.getJSONArray("list").getJSONObject(3).getString("k"));
        // A tokener over the UTF-8 bytes must parse to the same text as read does.
        assertEquals(back.toString(), new JSONObject(new JSONTokener(new ByteArrayInputStream(o.toString().getBytes(StandardCharsets.UTF_8)))).toString());
    }
}
