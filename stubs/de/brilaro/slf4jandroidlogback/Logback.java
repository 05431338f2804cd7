// Stands in for the maker's slf4j-android-logback glue: sets up a rolling log file in the app's
// files directory, can copy System.out/err into it, and hands the log files to crash reports.
// The slf4j binding itself stays the one on the class path.
package de.brilaro.slf4jandroidlogback;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import std.services.services.ServiceCrashDataCollector;

public class Logback {
	private final File[] mFiles;
	private final PrintStream mLog;

	private Logback(File[] files) throws IOException {
		mFiles = files;
		mLog = new PrintStream(new FileOutputStream(files[0], true), true, "UTF-8");
	}

	/**
	 * Opens the log file "name" in the files directory; the previous runs' logs are rolled over to
	 * name.1 ... name.(count-1), older ones dropped.
	 */
	public static Logback setup(Context ctx, String name, int count) throws IOException {
		File dir = new File(ctx.getFilesDir(), "logs");
		dir.mkdirs();
		File[] files = new File[Math.max(1, count)];
		for (int i = 0; i < files.length; i++) {
			files[i] = new File(dir, i == 0 ? name : name + "." + i);
		}
		files[files.length - 1].delete();
		for (int i = files.length - 1; i > 0; i--) {
			files[i - 1].renameTo(files[i]);
		}
		return new Logback(files);
	}

	/**
	 * System.out and System.err go on to where they went and into the log file too.
	 */
	public void forwardPrintln() {
		System.setOut(new PrintStream(new Tee(System.out, mLog), true));
		System.setErr(new PrintStream(new Tee(System.err, mLog), true));
	}

	/**
	 * Puts copies of the log files into a crash report.
	 */
	public ServiceCrashDataCollector.DataCollector getDataCollector() {
		return ctx -> {
			mLog.flush();
			for (File f : mFiles) {
				if (f.exists()) ctx.importFile(f.getName(), f, true);
			}
		};
	}

	private static class Tee extends OutputStream {
		private final OutputStream a;
		private final OutputStream b;

		Tee(OutputStream a, OutputStream b) {
			this.a = a;
			this.b = b;
		}

		@Override
		public void write(int c) throws IOException {
			a.write(c);
			b.write(c);
		}

		@Override
		public void write(byte[] buf, int off, int len) throws IOException {
			a.write(buf, off, len);
			b.write(buf, off, len);
		}

		@Override
		public void flush() throws IOException {
			a.flush();
			b.flush();
		}
	}
}
