/*
 * Exposes the written length and the live internal buffer, which can be longer than that length.
 */
package de.brilaro.core.io;

public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream{
    public int getSize(){
        return count;
    }

    public byte[] getBackingBuffer(){
        return buf;
    }
}
