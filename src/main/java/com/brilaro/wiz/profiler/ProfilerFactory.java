package com.brilaro.wiz.profiler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Measures how long named sections of work take, per thread: start opens a section (sections
 * nest), stop closes the last one; toString lists the closed sections with their durations.
 */
public final class ProfilerFactory {

	private static final ThreadLocal<Profiler> sProfiler = ThreadLocal.withInitial(Profiler::new);

	private ProfilerFactory() {
	}

	public static Profiler getThreadLocalProfiler() {
		return sProfiler.get();
	}

	public static final class Profiler {
		private static final class Section {
			final String name;
			final int depth;
			final long start = System.nanoTime();
			long end;

			Section(String name, int depth) {
				this.name = name;
				this.depth = depth;
			}
		}

		private final Deque<Section> mOpen = new ArrayDeque<>();
		private final List<Section> mDone = new ArrayList<>();

		public void start(Class<?> owner, String what) {
			mOpen.push(new Section(owner.getSimpleName() + ": " + what, mOpen.size()));
		}

		/**
		 * Closes the last section started; nothing open, nothing to do.
		 */
		public void stop() {
			Section s = mOpen.poll();
			if (s != null) {
				s.end = System.nanoTime();
				mDone.add(s);
			}
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder("Profiler");
			for (Section s : mDone) {
				sb.append('\n');
				for (int i = 0; i < s.depth; i++) {
					sb.append("  ");
				}
				sb.append(s.name).append(": ").append((s.end - s.start) / 1000000).append(" ms");
			}
			return sb.toString();
		}
	}
}
