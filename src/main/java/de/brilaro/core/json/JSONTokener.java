/*
 * Parses JSON text held in one string by moving a single read position through it. nextValue skips
 * white space and picks the parser by the first character. For objects and arrays it steps back
 * one character and hands this tokener to the JSONObject or JSONArray constructor, which read on
 * from the shared position. Input from a Reader or an InputStream is read fully into the string
 * first, and errors are thrown as JSONException with the position appended.
 */
package de.brilaro.core.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads JSON values from text. Strings may be in double or single quotes.
 */
public class JSONTokener {
    private final String mText;
    /**
     * Index of the next unread character; only back moves it backwards.
     */
    private int mPos;

    public JSONTokener(String text) {
        mText = text;
    }

    public JSONTokener(Reader reader) {
        this(readAll(reader));
    }

    /**
     * Reads the whole stream as UTF-8.
     */
    public JSONTokener(InputStream in) {
        this(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /**
     * Reads in 8192-character chunks until read returns -1, and wraps an IOException in a
     * JSONException so the constructors throw no checked exception.
     */
    private static String readAll(Reader reader) {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        try {
            for (int n; (n = reader.read(buf)) >= 0; ) {
                sb.append(buf, 0, n);
            }
        } catch (IOException e) {
            throw new JSONException(e);
        }
        return sb.toString();
    }

    /**
     * The next character that is not white space, or 0 at the end.
     */
    public char nextClean() {
        while (mPos < mText.length()) {
            char c = mText.charAt(mPos++);
            if (!Character.isWhitespace(c)) {
                return c;
            }
        }
        return 0;
    }

    /**
     * Undoes one read, so the next read sees the character nextClean just returned; at position 0
     * it does nothing.
     */
    void back() {
        if (mPos > 0) {
            mPos--;
        }
    }

    public boolean more() {
        return mPos < mText.length();
    }

    /**
     * Returns the exception without throwing it, so callers write throw syntaxError(...); the
     * message ends with the current position.
     */
    public JSONException syntaxError(String message) {
        return new JSONException(message + " at " + mPos);
    }

    public Object nextValue() {
        char c = nextClean();
        switch (c) {
            case '"':
            case '\'':
                return nextString(c);
            case '{':
                // Stepping back leaves the brace for the JSONObject constructor to read.
                back();
                return new JSONObject(this);
            case '[':
                back();
                return new JSONArray(this);
            // 0 is what nextClean returns once the text is used up.
            case 0:
                throw syntaxError("unexpected end of text");
            default:
                // The literal scan starts at the value's first character, so that character must
                // be unread.
                back();
                return nextLiteral();
        }
    }

    /**
     * Called with the position just after the opening quote and reads up to the matching quote, so
     * the other quote kind is a plain character: 'a"b' gives a"b.
     */
    public String nextString(char quote) {
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (mPos >= mText.length()) {
                throw syntaxError("unterminated string");
            }
            char c = mText.charAt(mPos++);
            if (c == quote) {
                return sb.toString();
            }
            if (c == '\\') {
                if (mPos >= mText.length()) {
                    throw syntaxError("unterminated escape");
                }
                char e = mText.charAt(mPos++);
                switch (e) {
                    case 'b': sb.append('\b'); break;
                    case 't': sb.append('\t'); break;
                    case 'n': sb.append('\n'); break;
                    case 'f': sb.append('\f'); break;
                    case 'r': sb.append('\r'); break;
                    case 'u':
                        if (mPos + 4 > mText.length()) {
                            throw syntaxError("bad unicode escape");
                        }
                        try {
                            sb.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw syntaxError("bad unicode escape");
                        }
                        mPos += 4;
                        break;
                    // Any other escaped character stands for itself, so \", \', \\ and \/ give the
                    // character after the backslash.
                    default: sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
    }

    /**
     * Reads up to the next delimiter or white space and types the text: true, false and null
     * become their values, text starting with a digit or minus may become a number, and anything
     * else stays a string.
     */
    private Object nextLiteral() {
        int start = mPos;
        while (mPos < mText.length() && ",:]}/\\\"[{;=#".indexOf(mText.charAt(mPos)) < 0 && !Character.isWhitespace(mText.charAt(mPos))) {
            mPos++;
        }
        String s = mText.substring(start, mPos);
        if (s.isEmpty()) {
            throw syntaxError("missing value");
        }
        if (s.equals("true")) {
            return Boolean.TRUE;
        }
        if (s.equals("false")) {
            return Boolean.FALSE;
        }
        if (s.equals("null")) {
            return JSONObject.NULL;
        }
        char c = s.charAt(0);
        if ((c >= '0' && c <= '9') || c == '-') {
            try {
                // Without '.', 'e' or 'E' it is an integer: 42 becomes Integer 42, and 3000000000,
                // which changes under the cast to int, becomes a Long; 1e3 becomes Double 1000.0.
                if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
                    long l = Long.parseLong(s);
                    if (l == (int) l) {
                        return (int) l;
                    }
                    return l;
                }
                return Double.valueOf(s);
            } catch (NumberFormatException e) {
                // not a number: an unquoted string
            }
        }
        // Text such as 12ab or a lone - fails to parse and comes back as the raw string.
        return s;
    }
}
