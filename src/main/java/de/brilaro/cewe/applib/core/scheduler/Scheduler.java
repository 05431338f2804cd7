package de.brilaro.cewe.applib.core.scheduler;

import android.content.Context;

import de.brilaro.cewe.applib.core.scheduler.resources.CompactionSchedulerService;

/**
 * The app's jobs that run in the background while the app is not used.
 */
public class Scheduler {

	/**
	 * The daily compaction of the resource database (see CompactionSchedulerService).
	 */
	public static void scheduleCompaction(Context context) {
		CompactionSchedulerService.scheduleJob(context.getApplicationContext());
	}
}
