/*
 * Turns JSON text into a LazyNode tree by recursive descent over a char array, with mPos as the
 * one cursor that every method reads and advances. value dispatches on the next non-space
 * character to object, array, string, literal or number; each starts at mPos, moves it past its
 * value and records the slice. Strings and numbers are only scanned for their bounds, not
 * converted.
 */
package me.welretor.lazyjson;

/**
 * Finds the structure of JSON text without converting values; values are decoded when read.
 */
final class LazyParser {
    private final char[] mBuf;
    private int mPos;

    LazyParser(String json) {
        mBuf = json.toCharArray();
    }

    /**
     * The text must hold exactly one value; anything but whitespace after it fails, e.g. "1 2"
     * fails at position 2.
     */
    LazyNode parse() {
        LazyNode root = value();
        skipSpace();
        if (mPos < mBuf.length) {
            throw new LazyException("unexpected text after the value", mPos);
        }
        return root;
    }

    private void skipSpace() {
        while (mPos < mBuf.length && Character.isWhitespace(mBuf[mPos])) {
            mPos++;
        }
    }

    /**
     * Skips whitespace and returns the next char without consuming it; hitting the end is an
     * error, so callers of peek never index past the buffer.
     */
    private char peek() {
        skipSpace();
        if (mPos >= mBuf.length) {
            throw new LazyException("unexpected end", mPos);
        }
        return mBuf[mPos];
    }

    private void expect(char c) {
        if (peek() != c) {
            throw new LazyException("expected '" + c + "'", mPos);
        }
        mPos++;
    }

    private LazyNode value() {
        char c = peek();
        switch (c) {
            case '{': return object();
            case '[': return array();
            case '"': return string(LazyNode.STRING);
            case 't': return literal("true", LazyNode.TRUE);
            case 'f': return literal("false", LazyNode.FALSE);
            case 'n': return literal("null", LazyNode.NULL);
            default:
                // A leading minus or digit starts a number; any other character cannot begin a
                // value.
                if (c == '-' || (c >= '0' && c <= '9')) {
                    return number();
                }
                throw new LazyException("unexpected character '" + c + "'", mPos);
        }
    }

    private LazyNode object() {
        LazyNode n = new LazyNode(LazyNode.OBJECT, mBuf, mPos);
        // Consume the '{' before looking for a key or the closing brace.
        mPos++;
        if (peek() == '}') {
            mPos++;
        } else {
            while (true) {
                if (peek() != '"') {
                    throw new LazyException("expected a key", mPos);
                }
                LazyNode field = string(LazyNode.FIELD);
                expect(':');
                field.child = value();
                n.addChild(field);
                // Reads and consumes the separator after a value; an error reports mPos - 1
                // because the bad char was already stepped over.
                char c = peek();
                mPos++;
                if (c == '}') {
                    break;
                }
                if (c != ',') {
                    throw new LazyException("expected ',' or '}'", mPos - 1);
                }
            }
        }
        // endIndex lies after the closing brace, so the slice spans the whole object text.
        n.endIndex = mPos;
        return n;
    }

    private LazyNode array() {
        LazyNode n = new LazyNode(LazyNode.ARRAY, mBuf, mPos);
        mPos++;
        if (peek() == ']') {
            mPos++;
        } else {
            while (true) {
                n.addChild(value());
                char c = peek();
                mPos++;
                if (c == ']') {
                    break;
                }
                if (c != ',') {
                    throw new LazyException("expected ',' or ']'", mPos - 1);
                }
            }
        }
        n.endIndex = mPos;
        return n;
    }

    private LazyNode string(int type) {
        // The node starts after the opening quote, so its slice excludes both quotes.
        mPos++;
        LazyNode n = new LazyNode(type, mBuf, mPos);
        while (true) {
            if (mPos >= mBuf.length) {
                throw new LazyException("unterminated string", n.startIndex);
            }
            char c = mBuf[mPos];
            if (c == '"') {
                break;
            }
            mPos += c == '\\' ? (mPos + 1 < mBuf.length && mBuf[mPos + 1] == 'u' ? 6 : 2) : 1;
        }
        n.endIndex = mPos;
        // Step over the closing quote.
        mPos++;
        return n;
    }

    private LazyNode literal(String word, int type) {
        // The whole word is compared, so "tru" at the end of the text fails instead of reading
        // past the buffer.
        if (mPos + word.length() > mBuf.length || !new String(mBuf, mPos, word.length()).equals(word)) {
            throw new LazyException("expected " + word, mPos);
        }
        LazyNode n = new LazyNode(type, mBuf, mPos);
        mPos += word.length();
        n.endIndex = mPos;
        return n;
    }

    private LazyNode number() {
        int start = mPos;
        boolean isFloat = false;
        if (mBuf[mPos] == '-') {
            mPos++;
        }
        while (mPos < mBuf.length) {
            char c = mBuf[mPos];
            // Any of . e E + or a minus after the first char marks a float, e.g. -12.5e3 is FLOAT
            // and -12 is INTEGER; digits continue the number and anything else ends it.
            if (c == '.' || c == 'e' || c == 'E' || c == '+' || (c == '-' && mPos > start)) {
                isFloat = true;
            } else if (c < '0' || c > '9') {
                break;
            }
            mPos++;
        }
        // Rejects text with no digits, such as a lone minus.
        if (mPos == start || (mPos == start + 1 && mBuf[start] == '-')) {
            throw new LazyException("bad number", start);
        }
        LazyNode n = new LazyNode(isFloat ? LazyNode.FLOAT : LazyNode.INTEGER, mBuf, start);
        n.endIndex = mPos;
        return n;
    }
}
