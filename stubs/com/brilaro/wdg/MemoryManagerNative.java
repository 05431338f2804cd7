// Stands in for the native part of the wdg MemoryManager: the physical memory from /proc/meminfo,
// and, since the JVM hands out no addresses of direct buffers, a handle per direct ByteBuffer that
// leads back to it.
package com.brilaro.wdg;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.TreeMap;

final class MemoryManagerNative {
	private static final Map<ByteBuffer, Long> sAddresses = new IdentityHashMap<>();
	private static final TreeMap<Long, ByteBuffer> sBuffers = new TreeMap<>();
	private static long sNext = 0x10000;

	private MemoryManagerNative() {
	}

	static long physicalMemorySize() {
		try (BufferedReader r = new BufferedReader(new FileReader("/proc/meminfo"))) {
			String line;
			while ((line = r.readLine()) != null) {
				if (line.startsWith("MemTotal:")) {
					return Long.parseLong(line.replaceAll("[^0-9]", "")) * 1024;
				}
			}
		} catch (IOException | NumberFormatException ignored) {
		}
		return Runtime.getRuntime().maxMemory();
	}

	static synchronized long address(ByteBuffer buffer) {
		Long a = sAddresses.get(buffer);
		if (a == null) {
			a = sNext;
			sNext += buffer.capacity() + 16;
			sAddresses.put(buffer, a);
			sBuffers.put(a, buffer);
		}
		return a;
	}

	// a view of length bytes at the address, which must lie inside a buffer handed out before
	static synchronized ByteBuffer buffer(long address, long length) {
		Map.Entry<Long, ByteBuffer> e = sBuffers.floorEntry(address);
		if (e == null || address - e.getKey() + length > e.getValue().capacity()) {
			throw new IllegalArgumentException("unknown address " + address);
		}
		ByteBuffer d = e.getValue().duplicate();
		d.clear();
		d.position((int) (address - e.getKey()));
		d.limit((int) (address - e.getKey() + length));
		return d.slice();
	}

	static void copy(ByteBuffer target, long destpos, ByteBuffer source, long srcpos, long numBytes) {
		ByteBuffer s = source.duplicate();
		s.clear();
		s.position((int) srcpos);
		s.limit((int) (srcpos + numBytes));
		ByteBuffer t = target.duplicate();
		t.clear();
		t.position((int) destpos);
		t.put(s);
	}
}
