// Stands in for the maker's native crash tracer (part of its C library): there it installs
// handlers for the given signals that write a native backtrace into the file. The JVM cannot
// catch signals, so this plain stand-in only keeps the settings; no native crash is recorded.
package de.brilaro.c;

import java.io.File;

public class Tracer {
	private static File sFile;
	private static int[] sSignals;

	public static synchronized void setup(File file, int... signals) {
		sFile = file;
		sSignals = signals.clone();
	}
}
