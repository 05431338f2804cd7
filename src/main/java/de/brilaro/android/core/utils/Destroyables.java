package de.brilaro.android.core.utils;

import java.util.ArrayList;
import java.util.List;

import std.concurrent.Task;

/**
 * Collects the running tasks of a view or screen, so they can be interrupted together when it goes
 * away.
 */
public class Destroyables {
	private final List<Task<?>> mTasks = new ArrayList<>();
	private boolean mDestroyed;

	/**
	 * Adds the task; after {@link #destroy()} it is interrupted at once.
	 */
	public synchronized <T> Task<T> addTask(Task<T> task) {
		if (mDestroyed) {
			task.interrupt();
			return task;
		}
		mTasks.removeIf(Task::isDone);
		mTasks.add(task);
		return task;
	}

	/**
	 * Interrupts every task not yet done.
	 */
	public synchronized void destroy() {
		mDestroyed = true;
		for (Task<?> t : mTasks) {
			if (!t.isDone()) {
				t.interrupt();
			}
		}
		mTasks.clear();
	}
}
