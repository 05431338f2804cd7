/*
 * Records the state of the JVM when a crash happens, through the CollectorContext it is given. The
 * system properties, the max, total and free memory in bytes and the processor count go into
 * system.json. The name, state and stack of every live thread go as UTF-8 text into threads.txt.
 */
package std.services.collectors;

import de.brilaro.core.json.JSONObject;

import java.util.Map;

import std.services.services.ServiceCrashDataCollector;

/**
 * Adds the state of the VM to a crash report: system.json with the system properties and the
 * memory, threads.txt with the stacks of all threads.
 */
public class CollectorSystem implements ServiceCrashDataCollector.DataCollector {
	@Override
	public void collect(ServiceCrashDataCollector.CollectorContext ctx) {
		final JSONObject system = new JSONObject();
		final JSONObject props = new JSONObject();
		for (String key : System.getProperties().stringPropertyNames()) props.put(key, System.getProperty(key));
		system.put("properties", props);
		final Runtime rt = Runtime.getRuntime();
		final JSONObject memory = new JSONObject();
		memory.put("max", rt.maxMemory());
		memory.put("total", rt.totalMemory());
		memory.put("free", rt.freeMemory());
		system.put("memory", memory);
		system.put("processors", rt.availableProcessors());
		ctx.write("system.json", system);

		final StringBuilder threads = new StringBuilder();
		// getAllStackTraces is taken once, so threads started after this call are not listed. A
		// thread with an empty stack still gets its header line and a blank line.
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			threads.append(e.getKey().getName()).append(" (").append(e.getKey().getState()).append(")\n");
			for (StackTraceElement el : e.getValue()) threads.append("\tat ").append(el).append('\n');
			threads.append('\n');
		}
		ctx.write("threads.txt", out -> {
			try {
				out.write(threads.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
			} catch (java.io.IOException ex) {
				throw new RuntimeException(ex);
			}
		});
	}
}
