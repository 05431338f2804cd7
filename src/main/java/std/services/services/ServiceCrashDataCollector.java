package std.services.services;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.Files;
import std.Procedure;

/**
 * Writes a crash report ("incident") into a directory of its own under the given directory: the
 * throwable (throwable.json: "msg", "thread", "trace") and what each DataCollector writes, one
 * sub directory per collector.
 * It collects each crash the ServiceCrashHandler reports; the incidents stay until deleted, e.g.
 * after their submission.
 */
public class ServiceCrashDataCollector {
	/**
	 * Adds its data to a crash report.
	 */
	public interface DataCollector {
		void collect(CollectorContext ctx);
	}

	/**
	 * Where a DataCollector writes its files.
	 */
	public interface CollectorContext {
		void write(String name, JSONObject json);

		/**
		 * The writer gets the stream of the new file, which is closed afterwards.
		 */
		void write(String name, Procedure<OutputStream> writer);

		/**
		 * Takes an existing file into the report under the given name.
		 *
		 * @param copy true to copy the file, false to move it
		 */
		void importFile(String name, File file, boolean copy);
	}

	/**
	 * The files written by one collector.
	 */
	public static final class CrashData {
		private final File mDir;

		CrashData(File dir) {
			mDir = dir;
		}

		public String getName() {
			return mDir.getName();
		}

		public List<File> getData() {
			final File[] files = mDir.listFiles();
			if (files == null) return new ArrayList<>();
			final List<File> res = new ArrayList<>(Arrays.asList(files));
			java.util.Collections.sort(res);
			return res;
		}
	}

	/**
	 * One crash report.
	 */
	public static final class CrashIncident {
		private final File mDir;

		CrashIncident(File dir) {
			mDir = dir;
		}

		public File getDirectory() {
			return mDir;
		}

		public List<CrashData> getCrashData() {
			final List<CrashData> res = new ArrayList<>();
			final File[] dirs = mDir.listFiles(File::isDirectory);
			if (dirs == null) return res;
			Arrays.sort(dirs);
			for (File d : dirs) res.add(new CrashData(d));
			return res;
		}

		public void delete() throws Files.AccessDeniedException {
			Files.delete(mDir);
		}
	}

	private static final String THROWABLE = "0_throwable";

	private final File mDir;
	private final List<DataCollector> mCollectors;

	public ServiceCrashDataCollector(File dir, ServiceCrashHandler handler, DataCollector... collectors) {
		mDir = dir;
		mCollectors = Arrays.asList(collectors);
		handler.addCrashListener(this::collect);
	}

	/**
	 * Writes a report of the crash.
	 */
	public synchronized CrashIncident collect(Thread thread, Throwable throwable) {
		File dir = new File(mDir, "incident_" + System.currentTimeMillis());
		for (int i = 1; dir.exists(); i++) dir = new File(mDir, "incident_" + System.currentTimeMillis() + "_" + i);
		final JSONObject json = new JSONObject();
		json.put("msg", String.valueOf(throwable));
		json.put("thread", thread == null ? "" : thread.getName());
		// the stack as the submission reads it: class "c", method "m", file "f", line "l"
		final JSONArray trace = new JSONArray();
		for (StackTraceElement e : throwable.getStackTrace()) {
			trace.put(new JSONObject().put("c", e.getClassName()).put("m", e.getMethodName()).put("f", String.valueOf(e.getFileName())).put("l", e.getLineNumber()));
		}
		json.put("trace", trace);
		new Context(new File(dir, THROWABLE)).write("throwable.json", json);

		for (int i = 0; i < mCollectors.size(); i++) {
			final DataCollector c = mCollectors.get(i);
			final Context ctx = new Context(new File(dir, (i + 1) + "_" + c.getClass().getSimpleName().replace('/', '_')));
			try {
				c.collect(ctx);
			} catch (Throwable t) {
				ctx.write("collector_failure.txt", out -> {
					final StringWriter sw = new StringWriter();
					t.printStackTrace(new PrintWriter(sw));
					try {
						out.write(sw.toString().getBytes(StandardCharsets.UTF_8));
					} catch (IOException ignored) {
						// nothing more to report
					}
				});
			}
		}
		return new CrashIncident(dir);
	}

	/**
	 * @return the reports written so far, oldest first
	 */
	public synchronized List<CrashIncident> getIncidents() {
		final List<CrashIncident> res = new ArrayList<>();
		final File[] dirs = mDir.listFiles(File::isDirectory);
		if (dirs == null) return res;
		Arrays.sort(dirs);
		for (File d : dirs) res.add(new CrashIncident(d));
		return res;
	}

	private static final class Context implements CollectorContext {
		private final File mDir;

		Context(File dir) {
			mDir = dir;
		}

		@Override
		public void write(String name, JSONObject json) {
			write(name, out -> {
				try {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			});
		}

		@Override
		public void write(String name, Procedure<OutputStream> writer) {
			try {
				Files.mkdirs(mDir);
				try (OutputStream out = new FileOutputStream(new File(mDir, name))) {
					writer.apply(out);
				}
			} catch (IOException e) {
				throw new RuntimeException("cannot write " + name, e);
			}
		}

		@Override
		public void importFile(String name, File file, boolean copy) {
			try {
				Files.mkdirs(mDir);
				final File dst = new File(mDir, name);
				if (copy) Files.copyFile(file, dst);
				else Files.move(file, dst, Files.MoveOption.MoveOrReplace);
			} catch (IOException e) {
				throw new RuntimeException("cannot import " + file, e);
			}
		}
	}
}
