package de.brilaro.cewe.applib.core;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;

/**
 * The app's shared executors.
 */
public final class Globals
{
	/** Work a screen starts and waits for (book generation): one task at a time, in order. */
	public static final ListeningExecutorService UIExecutor = MoreExecutors.listeningDecorator(
			Executors.newSingleThreadExecutor(new NamedThreadFactory("ui-work", Thread.NORM_PRIORITY, true)));

	/** Small background chores (saving, removing projects). */
	public static final ListeningExecutorService MiscExecutor = MoreExecutors.listeningDecorator(
			new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
					new NamedThreadFactory("misc", Thread.NORM_PRIORITY - 1, true)));

	private Globals()
	{
	}
}
