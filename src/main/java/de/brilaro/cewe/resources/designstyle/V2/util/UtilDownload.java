package de.brilaro.cewe.resources.designstyle.V2.util;

import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.dlp.DLCManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Task;

/**
 * Downloads what a design style needs: its fonts, backgrounds, cliparts and passepartouts.
 */
public final class UtilDownload {

	/**
	 * Told of each item that could not be downloaded: its kind (font, background, clipart,
	 * passepartout), its id and why.
	 */
	public interface ErrorCallback {
		void onError(String kind, String id, Throwable err);
	}

	private UtilDownload() {
	}

	public static void downloadStyleDependencies(DLCManager dlc, DesignStyleV2 style, int parallel) throws DLCManager.DLCManagerException, InterruptedException {
		downloadStyleDependencies(dlc, style, parallel, false, null);
	}

	/**
	 * Fetches the style's dependencies, at most parallel at a time, and waits for all. A failing
	 * item goes to the callback; without a callback the first failure is thrown once all are done.
	 *
	 * @param force fetch each item even when the font is present locally (checks that the portal
	 *              serves it)
	 */
	public static void downloadStyleDependencies(DLCManager dlc, DesignStyleV2 style, int parallel, boolean force, ErrorCallback callback)
			throws DLCManager.DLCManagerException, InterruptedException {
		List<String[]> items = new ArrayList<>();
		List<String> present = force ? new ArrayList<>() : dlc.getLocallyPresentFonts();
		for (String font : style.gatherRequiredFonts()) {
			if (!present.contains(font.replace('/', '_'))) {
				items.add(new String[] {"font", font});
			}
		}
		for (String id : style.gatherRequiredBackgrounds()) {
			items.add(new String[] {"background", id});
		}
		for (String id : style.gatherRequiredCliparts()) {
			items.add(new String[] {"clipart", id});
		}
		for (String id : style.gatherRequiredPassepartouts()) {
			items.add(new String[] {"passepartout", id});
		}
		ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, parallel));
		Throwable[] first = new Throwable[1];
		try {
			List<Future<?>> running = new ArrayList<>();
			for (String[] item : items) {
				running.add(pool.submit(() -> {
					Task<?> t;
					switch (item[0]) {
						case "font":
							t = dlc.ensureFont(item[1]);
							break;
						case "background":
							t = dlc.getBackground(item[1]);
							break;
						default:
							t = dlc.getClipart(item[1]);
							break;
					}
					Result<?, AsyncErr> r = t.await();
					if (r.hasErr()) {
						Throwable err = r.getErr().asException();
						if (callback != null) {
							callback.onError(item[0], item[1], err);
						} else {
							synchronized (first) {
								if (first[0] == null) {
									first[0] = err;
								}
							}
						}
					}
				}));
			}
			for (Future<?> f : running) {
				try {
					f.get();
				} catch (java.util.concurrent.ExecutionException e) {
					if (callback != null) {
						callback.onError("item", style.getDesignElementId(), e.getCause());
					} else if (first[0] == null) {
						first[0] = e.getCause();
					}
				}
			}
		} finally {
			pool.shutdownNow();
			pool.awaitTermination(1, TimeUnit.SECONDS);
		}
		if (first[0] != null) {
			throw new DLCManager.DLCManagerException("dependencies of design style " + style.getDesignElementId() + " are missing", first[0]);
		}
	}
}
