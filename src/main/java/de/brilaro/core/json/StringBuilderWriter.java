package de.brilaro.core.json;

import java.io.IOException;
import java.io.Writer;

/**
 * Implements a Writer, which uses a StringBuilder for buffering in. While the default behaviour of StringWriter uses
 * StringBuffer with all synchronization and related overhead, this implementation does not provide any thread safety.
 * Additionally the single-char write() don't need any synchronization either.
 */
final class StringBuilderWriter extends Writer {

    private StringBuilder buf;

    /**
     * @see java.lang.StringBuilder#append(char)
     */
    @Override
    public Writer append(char c) throws IOException {
        appendChar(c);
        return this;
    }

    /**
     * @see java.lang.StringBuilder#append(java.lang.CharSequence)
     */
    @Override
    public Writer append(CharSequence cs) throws IOException {
        appendSequence(cs);
        return this;
    }

    /**
     * @see java.lang.StringBuilder#append(java.lang.CharSequence, int, int)
     */
    @Override
    public Writer append(CharSequence cs, int start, int end) throws IOException {
        appendSequenceRange(cs, start, end);
        return this;
    }

    /**
     * Creates a new instance of {@code StringBuilderWriter}.
     */
    public StringBuilderWriter() {
        buf = new StringBuilder();
        // Writer needs a non-null lock object; the builder itself serves as it.
        lock = buf;
    }


    /**
     * Closing does nothing, so the writer stays usable and toString still works afterwards.
     */
    @Override
    public void close() throws IOException {
    }

    @Override
    public void flush() {
    }

    @Override
    public void write(int c) {
        // Only the low 16 bits are kept, e.g. 0x10041 is written as 0x0041, 'A'.
        buf.append((char) c);
    }

    @Override
    public void write(char cbuf[], int off, int len) {
        // The (off + len) < 0 test catches int overflow, e.g. off = 1 and len = Integer.MAX_VALUE
        // sum to a negative number and would pass the other checks.
        if ((off < 0) || (off > cbuf.length) || (len < 0) || ((off + len) > cbuf.length) || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }

        buf.append(cbuf, off, len);
    }

    @Override
    public void write(String str) {
        // A null string appends the four characters "null", as StringBuilder.append does.
        buf.append(str);
    }

    @Override
    public void write(String str, int off, int len) {
        // substring takes an end index, hence len + off: off = 2, len = 3 appends characters 2 to
        // 4. A bad range throws StringIndexOutOfBoundsException.
        buf.append(str.substring(off, len + off));
    }

    /**
     * Appends the specified character sequence to this writer. <p/> An invocation of this method of the form {@code
     * out.appendSequence(cs)} behaves in exactly the same way as the invocation
     * <p/>
     * <pre>
     * out.write(cs.toString())
     * </pre>
     * <p/> Depending on the specification of {@code toString} for the character sequence {@code cs}, the entire
     * sequence may not be appended. For instance, invoking the {@code toString} method of a character buffer will
     * return a subsequence whose content depends upon the buffer's position and limit.
     *
     * @param sequence The character sequence to append. If {@code sequence} is {@code null}, then the the four
     *                 characters {@code "null"} are appended to this writer.
     * @return This writer
     */
    public StringBuilderWriter appendSequence(CharSequence sequence) {
        if (sequence == null) {
            write("null");
        }
        else {
            write(sequence.toString());
        }
        return this;
    }

    /**
     * Appends a subsequence of the specified character sequence to this writer. <p/> An invocation of this method of
     * the form {@code out.appendSequenceRange(cs, start, end)} when {@code cs} is not {@code null}, behaves in exactly
     * the same way as the invocation
     * <p/>
     * <pre>
     * out.write(cs.subSequence(start, end).toString())
     * </pre>
     *
     * @param sequence The character sequence from which a subsequence will be appended. If {@code sequence} is {@code
     *                 null}, then characters will be appended as if {@code sequence} contained the four characters
     *                 {@code
     * "null"}.
     * @param start    The index of the first character in the subsequence.
     * @param end      The index of the character following the last character in the subsequence.
     * @return This writer.
     * @throws IndexOutOfBoundsException If {@code start} or {@code end} are negative, {@code start} is greater than
     *                                   {@code end}, or {@code end} is greater than {@code sequence.length()}.
     */
    public StringBuilderWriter appendSequenceRange(CharSequence sequence, int start, int end){
        // The range is applied to "null" as well, so start 0 and end 2 appends "nu".
        sequence = (sequence == null ? "null" : sequence);

        write(sequence.subSequence(start, end).toString());
        return this;
    }

    /**
     * Appends the specified character to this writer.
     * <p/>
     * <p> An invocation of this method of the form {@code out.appendChar(c)} behaves in exactly the same way as the
     * invocation
     * <p/>
     * <pre>
     * out.write(c)
     * </pre>
     *
     * @param c The 16-bit character to append.
     * @return This writer
     */
    public StringBuilderWriter appendChar(char c){
        write(c);
        return this;
    }

    @Override
    public String toString() {
        return buf.toString();
    }
}
