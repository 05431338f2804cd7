/*
 * Groups the device's media into events on background threads, names those events, ranks cover
 * photos and scores media for one process-wide singleton. setMaicEnabled starts a setup thread
 * that calls initClustering and then recluster. recluster runs doCluster on its own thread and
 * publishes the result or failure through setEvents. getEvents blocks on the mEvents monitor until
 * a result or failure is stored. A manually set home location is kept in private preferences and
 * feeds both clustering and naming, and setHomeLocation triggers a fresh clustering. Evaluation
 * runs on a separate thread that cancelEvaluation can kill, and destroy interrupts every thread in
 * mThreads.
 */
package de.brilaro.cewe.applib.core.maic.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import de.obberix.calvin.Calvin;
import de.obberix.calvin.data.Coordinate;
import de.obberix.calvin.data.EventKt;
import de.obberix.calvin.data.MediaItem;
import de.obberix.calvin.naming.EventNamingResult;
import de.obberix.calvin.selection.ranking.CoverRanking;
import de.obberix.calvin.selection.ranking.RankedValue;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.maic.config.MaicOverrideConfig;
import de.brilaro.cewe.applib.core.maic.service.model.MaicEvaluatableCollection;
import de.brilaro.cewe.applib.core.maic.service.model.MaicEvent;
import de.brilaro.cewe.applib.core.maic.service.model.MaicException;
import de.brilaro.cewe.applib.core.maic.service.model.MaicMedia;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.concurrent.ConditionalValue;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.TriggerValue;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.log.Log;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

import std.Procedure;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * MAIC Service.
 * <p>
 * Singleton which clusters the media library into events, names them, selects covers and
 * evaluates media.
 * <p>
 * BE AWARE:<br>
 * Methods here should not be called in the main thread (some of them assert this).
 */
public class MaicService {

	/**
	 * Keys for the manually chosen home location. They live in the preferences file returned by
	 * getSharedPrefs, which is named after the class, not in the PREFS file used for analytics.
	 */
	private final static String PREF_HOME_LAT = "HomeLat";
	private final static String PREF_HOME_LNG = "HomeLng";
	private final static String PREF_HOME_NAME = "HomeName";

	/**
	 * Signaled at the end of initClustering, before any clustering has run; setMaicEnabled checks
	 * it so setup happens once per process.
	 */
	private static TriggerValue<Boolean> sHasClustered = new TriggerValue<>();

	/**
	 * Holds the thread last returned by ThreadUtils.switchThread so that the next enable call can
	 * pass it back in.
	 */
	private static Thread mSetupMaic;
	/**
	 * In-memory only and defaults to true, so a disabled state does not survive a process restart.
	 */
	private static boolean isEnabled = true;

    private Coordinate mGuessHomeLocation;


	public static boolean isMaicEnabled(Context ctx) {
		main.assertNotInMain();
		// MAIC counts as enabled only while this flag is true and the override config is not set.
		boolean override = MaicOverrideConfig.getInstance(ctx).getOverride();
		return isEnabled && !override;
	}

    public static boolean isMaicDebugEnabled(Context ctx) {
        main.assertNotInMain();
        boolean debugInfosEnabled = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("MAIC_DEBUG_INFOS_ENABLED", false);
        // Debug info requires both MAIC being enabled and the MAIC_DEBUG_INFOS_ENABLED flag in the
        // default preferences.
        return isMaicEnabled(ctx) && debugInfosEnabled;
    }

	/**
	 * Disabling only clears the flag and leaves running threads alone. Enabling starts setup only
	 * while sHasClustered is unset, so later enables do nothing more.
	 */
	public static void setMaicEnabled(final Context ctx, boolean enabled) {
		MaicService.isEnabled = enabled;

		Log.d(MaicService.class, "MAIC set to " + enabled);

		if (enabled) {
			mSetupMaic = ThreadUtils.switchThread(mSetupMaic,
			() -> {
				try {
					if (!MaicService.hasClustered()) {
						MaicService.getInstance(ctx).initClustering(AbsApplicationCewe.getDatasourcePool(ctx));
						MaicService.getInstance(ctx).recluster(true);
					}
				} catch (InterruptedException e) {
					Log.e(MaicService.class, e);
				}
			});
		}
	}

	private final Context mContext;
	/**
	 * A null value means no result is available yet; it is read and written only under its own
	 * monitor, together with mEventsFailure.
	 */
	private final ConditionalValue<MaicEvent[]> mEvents = new ConditionalValue<>();
	/**
	 * The failure paired with a null mEvents value; getEvents throws it wrapped in a
	 * RuntimeException.
	 */
	private MaicException mEventsFailure;
	/**
	 * These are volatile because didCluster and hasTopEvents read them without any lock.
	 */
	private volatile boolean mDidCluster = false,  mHasTopEvent = false;
	private DataSourcePool mDataSourcePool;
	private Calvin mCalvin;
	/**
	 * Caches event id to name for non-fallback names only; a forced recluster clears it.
	 */
	private final Map<String, String> mEventNames = new HashMap<>();
	/**
	 * Groups the clustering and evaluation threads so that destroy can interrupt them all with one
	 * call.
	 */
	private final ThreadGroup mThreads = new ThreadGroup(ThreadUtils.getUppermostThreadGroup(),
	MaicService.class.getName());
	//threads used for clustering
	private Thread mClusteringThread, mImageReductionThread;
	/**
	 * Guards mImageReductionThread so that evaluate and cancelEvaluation never act on a
	 * half-replaced thread reference.
	 */
	private Object mImageReductionThreadLock = new Object();

	/**
	 * Source ids handed to clustering; initClustering adds the mediastore id, and recluster
	 * publishes an empty result while this is still empty.
	 */
	private Id[] mClusterSources = {};

	/**
	 * Pattern: Singleton
	 */
	private static volatile MaicService sSingleton = null;
	private static final Object sSingletonLock = new Object();

	// Analytics keys
	private static String PREFS = "MaicService_Prefs";
	/**
	 * Time of the last cluster analytics run, used to send those events at most once every 30
	 * days.
	 */
	private static String PREFS_LAST_CLUSTER_TRACK = "MaicService_Last_Cluster_Track";
	private static String EVENT_CLUSTER_EVENT = "MaicService_Cluster_Event";
	private static String EVENT_CLUSTER_KEY_TOTAL_EVENTS = "total_events";

	private static String EVENT_EVALUATE_START = "MaicService_Evaluate_Start";
	private static String EVENT_EVALUATE_INCOMPLETE = "MaicService_Evaluate_Incomplete";
	private static String EVENT_EVALUATE_COMPLETE = "MaicService_Evaluate_Complete";
	private static String EVENT_EVALUATE_FAILED = "MaicService_Evaluate_Failed";
	private static String EVENT_EVALUATE_INTERRUTED = "MaicService_Evaluate_Interrupted";

	private static String EVENT_EVALUATE_KEY_TOTAL_IMAGES = "total_images";
	private static String EVENT_EVALUATE_KEY_SCORED_IMAGES = "scored_images";
	private static String EVENT_EVALUATE_KEY_THROWABLE = "throwable";

	/**
	 * prevent instantiation
	 */
	private MaicService(Context ctx) {
		mContext = ctx;
	}

	/**
	 * Should not be called in the main thread, this is asserted.
	 *
	 * @param ctx
	 * 		The context the single instance is created with on the first call.
	 * @return one single MaicService instance
	 */
	public static MaicService getInstance(Context ctx) {
		main.assertNotInMain();
		if (sSingleton != null) {
			return sSingleton;
		}
		synchronized (sSingletonLock) {
			//double-checked locking: only the first concurrent access needs synchronization
			if (sSingleton != null) {
				return sSingleton;
			}
			// The context only matters on the first call; later calls return the existing instance
			// and ignore ctx.
			return (sSingleton = new MaicService(ctx));
		}
	}

	public static boolean hasClustered() {
		return sHasClustered.isSet();
	}

	/**
	 * This should be called after the dataSoucePool is initialized
	 */
	private synchronized void initClustering(DataSourcePool dataSourcePool) {
		this.mDataSourcePool = dataSourcePool;
        // migrate reports whether the stored vision data must be discarded. A failing deleteAll is
        // only logged, so setup still completes.
        final boolean needReInitCache = MaicDatabaseVersion.migrate(mContext);
		mCalvin = new Calvin(mContext, MaicLanguage.getLocale());
		if(needReInitCache){
			try {
				mCalvin.getVisionDataStore().deleteAll();
			} catch (Throwable throwable) {
				Log.e(MaicService.class, throwable);
			}
		}
		// Adds a mediastore source id to the array that recluster later copies for its worker.
		mClusterSources = Arrays.cow(mClusterSources, coW -> {
			coW.add(Id.createEmpty("mediastore"));
		});

		// Signaled last, after mCalvin and the sources are ready, so hasClustered() turning true
		// means recluster can be called.
		sHasClustered.signal();
	}

	/**
	 * A forced run clears cached names and stores null events, so getEvents callers block until
	 * this run stores a new result.
	 */
	private synchronized void recluster(boolean forceNewRating) {
		mDidCluster = false;
		if (forceNewRating) {
			synchronized (mEventNames) {
				mEventNames.clear();
			}
			setEvents(null, null);
		}

		// Captured into locals so the worker uses the pool and sources as they were at call time.
		DataSourcePool dataSourcePool = mDataSourcePool;
		Id[] clusterSources = mClusterSources;
		mClusteringThread = ThreadUtils.switchThread(mThreads, mClusteringThread,
		() -> {
			if (clusterSources.length == 0) {
				Log.d(MaicService.class, "Got no clusterSources");
				// Publishing an empty array rather than null releases threads blocked in
				// getEvents.
				setEvents(new MaicEvent[0], null);
				return;
			}
			try {
				final MaicEvent[] events = doCluster(dataSourcePool, clusterSources, true);
				setEvents(events, null);

				// Send analytics
				SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
				long lastTime = prefs.getLong(PREFS_LAST_CLUSTER_TRACK, 0);
				long now = System.currentTimeMillis();

				// Sends one analytics event per clustered event, each with the total event count
				// and that event's media count; for example, 3 events give 3 track calls. The
				// timestamp is updated even when the array is empty.
				if (now - lastTime >= TimeUnit.DAYS.toMillis(30)) {
					for (MaicEvent maicEvent : events) {
						Bundle params = new Bundle();
						params.putInt(EVENT_CLUSTER_KEY_TOTAL_EVENTS, events.length);
						params.putInt(EVENT_EVALUATE_KEY_TOTAL_IMAGES, maicEvent.getMedia().size());
						track(EVENT_CLUSTER_EVENT, params);
					}
					prefs.edit().putLong(PREFS_LAST_CLUSTER_TRACK, now).apply();
				}
			} catch (InterruptedException ie) {
				// Returning here skips both setting mDidCluster and publishing, so getEvents
				// waiters stay blocked unless something else, such as destroy, stores a value.
				Log.e(MaicService.class, ie);
				return;
			} catch (MaicException me) {
				Log.e(MaicService.class, me);
				// A failure stores null plus the exception, so getEvents throws; mDidCluster is
				// still set to true afterwards.
				setEvents(null, me);
			}

			mDidCluster = true;
			try {
				// The cache scan runs only after the events are published; its errors are logged
				// and do not affect the stored events.
				MediaCollector.INSTANCE.dtoCacheScan(dataSourcePool);
			} catch(Throwable t) {
			    LoggerFactory
                        .getLogger(MaicService.class)
                        .error("MediaCollector", t);
            }
		});
	}

	/**
	 * cacheOnly is forwarded into the collector config. The result is sorted newest first and is
	 * empty rather than null when clustering yields nothing.
	 */
	private MaicEvent[] doCluster(final DataSourcePool dataSourcePool,
			final Id[] clusterSources, final boolean cacheOnly)
			throws
			MaicException, InterruptedException {
		try {
			final MediaCollector collector = MediaCollector.INSTANCE;
			final List<MaicMedia> media = collector.collectMedia(collector
					.maicServiceConfig(dataSourcePool, java.util.Arrays.asList(clusterSources), cacheOnly));

			final int mediaLen = media.size();
			Log.d(MaicService.class, "Got " + mediaLen + " media");

            //Keep only media with geoLocation
			final List<MaicMedia> geoMediaList = new ArrayList<>();
			for (MaicMedia m : media) {
				if (m.hasGeoLocation()) {
					geoMediaList.add(m);
				}
			}
            Trace homeLocationTrace = FirebasePerformance.getInstance().newTrace("MaicService.guessHome");
            homeLocationTrace.start();
            // The guess is computed from every collected media item and stays available through
            // getGuessHomeLatLng even when a manual home location exists.
            mGuessHomeLocation =  MaicServiceUtil.estimateHomeLocation(media);
            homeLocationTrace.stop();

            // A manually set home location takes priority, and the estimate is used only when none
            // is stored.
            Coordinate lastLocation = getHomeLocation();
			if(lastLocation == null)
                lastLocation = mGuessHomeLocation;

            Trace cluserTrace = FirebasePerformance.getInstance().newTrace("MaicService.cluster");
            cluserTrace.start();
			List<MaicEvent> events = MaicServiceUtil.cluster(mCalvin,  media, lastLocation);
			cluserTrace.stop();
			Log.d(MaicService.class, "Got " + (events != null ? events.size() : 0) + " events");
			Interrupt.check();

			if (events != null) {
				// Sort by date descending
				java.util.Collections.sort(
						events, (l, r) -> -Long.compare(l.getStartDate().getTime(), r.getStartDate().getTime())
				);
				return events.toArray(new MaicEvent[events.size()]);
			} else {
				return new MaicEvent[0];
			}
		} catch (Throwable t) {
			Interrupt.rethrow(t);
			// Any throwable that Interrupt.rethrow does not throw is wrapped in MaicException,
			// which recluster stores as the clustering failure.
			throw new MaicException(t);
		}
	}

	/**
	 * Gibt für das übergebene Event einen Namen zurück.
	 *
	 * @param event
	 * @return Der Name; das Datum, wenn kein Name gefunden wurde; ein leerer String bei einem Fehler.
	 * @throws InterruptedException
	 */
	public String name(final MaicEvent event) throws InterruptedException {
		Coordinate homeLocation = getHomeLocation();
		if (homeLocation != null) {
			if (EventKt.isAtHome(event.getEvent(), homeLocation)) {
				return mContext.getResources().getString(R.string.maic_top_events_home);
			}
		}
		synchronized (mEventNames) {
			final String name = mEventNames.get(event.getId());
			if (name != null) {
				return name;
			}
		}
		try {
			final EventNamingResult event_naming_result = MaicServiceUtil.name(mCalvin, event,
            getHomeLocation());
			if (event_naming_result.getResult() != null) {
				// Fallback results are returned but not cached, so a later call for the same event
				// asks the naming library again.
				if (!event_naming_result.getFallback()) {
					synchronized (mEventNames) {
						mEventNames.put(event.getId(), event_naming_result.getResult());
					}
				}
				return event_naming_result.getResult();
			} else {
				// With no naming result, the event's start date is formatted in the default
				// locale's short style.
				return DateFormat.getDateInstance(
						DateFormat.SHORT, Locale.getDefault()
				).format(event.getStartDate());
			}
		} catch (Throwable t) {
			Interrupt.rethrow(t);
			Log.e(MaicService.class, t);
			return "";
		}
	}

	/**
	 * Gibt für das übergebene Event das Ergebnis der Namensfindung zurück.
	 *
	 * @param event
	 * @return Das Ergebnis der Namensfindung.
	 * @throws Throwable
	 */
	public EventNamingResult eventNaming(MaicEvent event) throws Throwable {
		return MaicServiceUtil.name(mCalvin, event, getHomeLocation());
	}

	/**
	 * Will automatically select covers for the provided ids.
	 *
	 * @param filter
	 * 		A list of Id's which has be be considered for cover estimation.
	 *
	 * @param desiredLength
	 * 		the number of covers to select
	 * @return a list of ids sorted by rank
	 */
	public List<Id> covers(final List<Id> filter, int desiredLength) throws Throwable {
		Trace evaluate_trace = FirebasePerformance.getInstance().newTrace("MaicService.covers()");
		evaluate_trace.start();

		final DataSourcePool dataSourcePool = AbsApplicationCewe.getDatasourcePool(mContext);

		// Fetch Media
		MediaCollector collector = MediaCollector.INSTANCE;
		List<MaicMedia> media = collector.collectMedia(collector.coverConfig(dataSourcePool, filter));

        // Evaluate
        Trace evaluate_2_trace = FirebasePerformance.getInstance().newTrace("MaicService.evaluate(cacheOnly=true)");
        evaluate_2_trace.start();

        List<MaicMedia> media2 = MaicServiceUtil.evaluate(mContext, mCalvin, media, true, null);

        evaluate_2_trace.stop();

		// at most as many covers as photos are left (the ranking refuses more)
		List<RankedValue<MediaItem>> rankingResult = new CoverRanking()
				.rank(std.Collections.map(media2,
						m -> m.getMedia()), Math.min(desiredLength, media2.size()));

		List<RankedValue<MediaItem>> rankingResultSorted = new ArrayList<>(rankingResult);
		// Sorting in ascending order puts the smallest rank value first.
		java.util.Collections.sort(rankingResultSorted, (l,r) -> Integer.compare(l.getRank(),r.getRank()));

		evaluate_trace.stop();

		return std.Collections.map(rankingResultSorted, mediaItemRankedValue -> {
			return Id.parse(mediaItemRankedValue.getValue().getId().getValue()).get();
		});
	}

	/**
	 * Runs on the evaluation thread inside mThreads, created under the same lock that
	 * cancelEvaluation uses.
	 */
	public <T extends MaicEvaluatableCollection> void evaluate(final T events,
																   final ProgressCallback<Float> callback,
																   final Procedure<Boolean> resultCallback) {
		synchronized (mImageReductionThreadLock) {
			mImageReductionThread = ThreadUtils.switchThread(mThreads, mImageReductionThread,
					() -> {
						_evaluate(events, callback, resultCallback);
					});
		}
	}

	private <T extends MaicEvaluatableCollection> void _evaluate(final T events,
			final ProgressCallback<Float> callback, final Procedure<Boolean> resultCallback) {
		boolean scored = events.isScored();
		// Do not evaluate twice
		if (scored) {
			// An already scored collection reports false immediately and sends no analytics.
			resultCallback.apply(false);
			return;
		}

		Bundle param = new Bundle();
		param.putInt(EVENT_EVALUATE_KEY_TOTAL_IMAGES, events.getMedia().size());
		track(EVENT_EVALUATE_START, param);

		Throwable failure = null;
		try {
			Trace evaluate_trace = FirebasePerformance.getInstance().newTrace("MaicService.evaluate()");
			evaluate_trace.start();
			MaicServiceUtil.evaluate(mContext, mCalvin, events, callback);
			evaluate_trace.stop();
		} catch (Throwable t) {
			Log.e(MaicService.class, t);
			failure = t;
		} finally {
			// Counts scored media whatever the outcome. A failure is tracked as interrupted or
			// failed; otherwise the run is complete if every item is scored and incomplete if not.
			// For example, 10 media with 7 scored and no failure are tracked as incomplete.
			int scoredImages = 0;

			for (MaicMedia media : events.getMedia()) {
				if (media.isScored()) {
					scoredImages++;
				}
			}

			param.putInt(EVENT_EVALUATE_KEY_SCORED_IMAGES, scoredImages);

			if (failure != null) {
				param.putString(EVENT_EVALUATE_KEY_THROWABLE, failure.getClass().getSimpleName());
				if (Interrupt.isInterrupt(failure)) {
					track(EVENT_EVALUATE_INTERRUTED, param);
				} else {
					track(EVENT_EVALUATE_FAILED, param);
				}
			} else if (scoredImages == events.getMedia().size()) {
				track(EVENT_EVALUATE_COMPLETE, param);
			} else {
				track(EVENT_EVALUATE_INCOMPLETE, param);
			}

			// scored is false here, so this reports true exactly when the collection became scored
			// during this run.
			boolean evaluated = (events.isScored() != scored);
			resultCallback.apply(evaluated); // True, if the scored state has changed
		}
	}

	/**
	 * Kills the image reduction thread, so evaluation is stopped
	 */
	public void cancelEvaluation() {
		// Uses the same lock as evaluate, so the killed thread is the one that evaluate last
		// stored.
		synchronized (mImageReductionThreadLock) {
			try {
				Interrupt.killThread(mImageReductionThread);
			} catch (InterruptedException e) {
				LoggerFactory.getLogger(MaicService.class).error("Interrupt.killThread", e);
			}
		}
	}

	/**
	 * mHasTopEvent is recomputed only for a non-null array, so storing null keeps its previous
	 * value. The failure is assigned before the value is set.
	 */
	private void setEvents(MaicEvent[] events, MaicException exception) {
		synchronized (mEvents) {

			// Update top event state
			if (events != null) {
				mHasTopEvent = false;
				for (MaicEvent maicEvent : events) {
					if (maicEvent.isMeaningful()) {
						mHasTopEvent = true;
						break;
					}
				}
			}

			mEvents.reset();

			mEventsFailure = exception;
			mEvents.set(events);
		}
	}

	/**
	 * Blocks until clustered events are available; a failed clustering or destroy() is thrown as
	 * RuntimeException.
	 *
	 * @return the current events
	 * @throws InterruptedException
	 */
	public MaicEvent[] getEvents() throws InterruptedException {
		synchronized (mEvents) {
			// Waits while the stored array is null. recluster(true) stores null, so readers block
			// until clustering stores a result; an empty array counts as a result and unblocks
			// them; a stored failure is thrown instead.
			while (mEvents.get() == null) {
				if (mEventsFailure != null) {
					throw new RuntimeException(mEventsFailure);
				}
				mEvents.wait();
			}

			return mEvents.get();
		}
	}

	public void destroy() {
		// Stores null with a failure so that blocked getEvents callers throw instead of waiting,
		// then interrupts every thread in the group.
		setEvents(null, new MaicException(new InterruptedException()));
		mThreads.interrupt();
	}

	public synchronized Coordinate getGuessHomeLatLng() {
		return mGuessHomeLocation;
	}

    private SharedPreferences getSharedPrefs() {
        return mContext.getApplicationContext().getSharedPreferences(MaicService.class.getSimpleName(), Context.MODE_PRIVATE);
    }

	/** the manually configured home location, or null if none is set */
	public synchronized Coordinate getHomeLocation()  {
        SharedPreferences prefs = getSharedPrefs();
        if (prefs.contains(PREF_HOME_LAT) && prefs.contains(PREF_HOME_LNG)) {
            // The contains checks make the 0.0 defaults unreachable. Coordinates are stored as
            // floats, so they come back with float precision.
            float lat = prefs.getFloat(PREF_HOME_LAT, 0.0f);
            float lng = prefs.getFloat(PREF_HOME_LNG, 0.0f);
            return Coordinate.from((double) lat, (double) lng);
        }
		return null;
	}

    public synchronized String getHomeLocationName() {
        return getSharedPrefs().getString(PREF_HOME_NAME, null);
    }

	/**
	 * Sets the home location and triggers re-cluster
	 * 
	 * @param name location name
	 * @param locationInMap suggested user choosen location
	 */
	public synchronized void setHomeLocation(String name, LatLng locationInMap) {


		SharedPreferences.Editor edit = getSharedPrefs().edit();
		// Passing both as null clears all three keys. Otherwise each part is set or removed on its
		// own, so a name without a location removes any stored coordinates.
		if(name != null || locationInMap != null) {
			if (name != null) {
				edit.putString(PREF_HOME_NAME, name);
			} else {
				edit.remove(PREF_HOME_NAME);
			}
			if (locationInMap != null) {
				edit.putFloat(PREF_HOME_LAT, (float) locationInMap.latitude);
				edit.putFloat(PREF_HOME_LNG, (float) locationInMap.longitude);
			} else {
				edit.remove(PREF_HOME_LAT);
				edit.remove(PREF_HOME_LNG);
			}
		} else {
			edit
					.remove(PREF_HOME_NAME)
					.remove(PREF_HOME_LAT)
					.remove(PREF_HOME_LNG);
		}
		edit.apply();
		// Reclusters with forced re-rating after the edit is applied, so the new home location
		// affects clustering and naming.
		recluster(true);
	}

	/** Clear current set location */
	public synchronized void clearLocation() {
		// Unlike setHomeLocation, this removes the keys without triggering a new clustering.
		final SharedPreferences.Editor edit = getSharedPrefs().edit();
	    try {
            edit.remove(PREF_HOME_NAME);
            edit.remove(PREF_HOME_LAT);
            edit.remove(PREF_HOME_LNG);
        } finally {
            edit.apply();
        }
	}

	public MaicEvent getEvent(String id) throws InterruptedException {
		// Blocks through getEvents until events exist, then searches them one by one and returns
		// null when no id matches.
		for (MaicEvent event : getEvents()) {
			if (event.getId().equals(id)) {
				return event;
			}
		}

		return null;
	}

	public boolean didCluster() {
		return mDidCluster;
	}

	public boolean hasTopEvents() {
		return mHasTopEvent;
	}

	private void track(String event, Bundle params) {
		try {
			AbsApplicationCewe.getAnalytics(mContext).trackDebugEvent(event, params);
		} catch (InterruptedException ignored) {
			// Restores the interrupt flag so the caller can still notice the interruption.
			Thread.currentThread().interrupt();
		}
	}

    public boolean showTopEventsOnly() {
	    return true;
    }
}
