package com.brilaro.wdg;

import com.brilaro.wdg.internal.Native;
import com.brilaro.wdg.mem.NoOpInterceptor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class MemoryManager {

    public static long getPhysicalMemorySize() {
        return nativeGetPhysicalMemorySize();
    }

    private static AtomicLong sAvailable = new AtomicLong();

    static {

        // The native library must be loaded before any native method of this class runs, including
        // getPhysicalMemorySize below.
        NoOpInterceptor.getInstance();

        Native.ensure();
        // On Android, CommitLimit from /proc/meminfo is used. On failure a warning is logged and
        // the physical memory size is read instead. A missing CommitLimit unboxes null and lands
        // in the catch like any other parse failure.
        if (RuntimeContext.getVirtualMachine() == RuntimeContext.VM.ANDROID) {
            try {
                long commit = parseLinuxMemInfo().get("CommitLimit");
                sAvailable.set(commit);
            } catch (Exception e) {
                LoggerFactory.getLogger(MemoryManager.class).warn("failed to parse meminfo", e);
                sAvailable.set(MemoryManager.getPhysicalMemorySize());
            }
        } else {
            sAvailable.set(MemoryManager.getPhysicalMemorySize());
        }
    }

    /**
     * Each line is split on runs of spaces into at most 3 parts. The key loses its trailing colon
     * and the unit is dropped: "CommitLimit:   2003748 kB" gives CommitLimit = 2003748. A line of
     * any other shape throws and aborts the whole parse.
     */
    private static Map<String, Long> parseLinuxMemInfo() throws IOException {
        try (final BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            final Pattern whiteSpace = Pattern.compile("[ ]+");
            Map<String, Long> ret = new TreeMap<>();
            String tmp;
            while ((tmp = reader.readLine()) != null) {
                String[] s = whiteSpace.split(tmp, 3);
                ret.put(s[0].substring(0, s[0].length() - 1), Long.parseLong(s[1]));
            }

            return ret;
        }
    }

    /**
     * Returns the native address of the given direct ByteBuffer.
     *
     * @param byteBuffer Direct ByteBuffer instance.
     * @return The address
     * @throws IllegalArgumentException If the ByteBuffer is not a direct one.
     */
    public static long getAddress(ByteBuffer byteBuffer) {
        // Heap buffers have no native address to report, so they are rejected.
        if (!byteBuffer.isDirect()) {
            throw new IllegalArgumentException();
        }
        return nativeGetPointerFromByteBuffer(byteBuffer);
    }

    /**
     * Returns a direct ByteBuffer instance for the given native address and length.
     *
     * @param address Address of the buffer.
     * @param length  Length of the buffer.
     * @return Direct ByteBuffer instance.
     */
    public static ByteBuffer getByteBufferFromAddress(long address, long length) {
        // Address and length are passed to native code unchecked.
        return nativeGetByteBufferFromPointer(address, length);
    }

    /**
     * Copies memory the native way from one direct byte buffer into another using the offsets and length
     * for the data.
     *
     * @param dest     destination byte buffer instance.
     * @param destpos  destination offset.
     * @param src      source byte buffer instance.
     * @param srcpos   source offset.
     * @param numBytes number of bytes.
     * @throws java.lang.IllegalArgumentException If either of the arguments are not a direct buffer.
     */
    public static void memcpy(ByteBuffer dest, long destpos, ByteBuffer src, long srcpos, long numBytes) {
        // The native copy works on addresses, so both buffers must be direct. Offsets and byte
        // count are not checked here and must stay within both buffers.
        if (!dest.isDirect()) {
            throw new IllegalArgumentException();
        }
        if (!src.isDirect()) {
            throw new IllegalArgumentException();
        }
        MemoryManager.nativeCopyBB2BB(dest, destpos, src, srcpos, numBytes);
    }

    private static long nativeGetPhysicalMemorySize() { return MemoryManagerNative.physicalMemorySize(); }

    private static long nativeGetPointerFromByteBuffer(ByteBuffer byteBuffer) { return MemoryManagerNative.address(byteBuffer); }

    private static ByteBuffer nativeGetByteBufferFromPointer(long address, long length) { return MemoryManagerNative.buffer(address, length); }

    private static void nativeCopyBB2BB(ByteBuffer target, long destpos, ByteBuffer source, long srcpos, long numBytes) { MemoryManagerNative.copy(target, destpos, source, srcpos, numBytes); }

}
