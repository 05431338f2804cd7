package de.brilaro.cewe.applib.core.ui.task.info;

import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The legal texts of the shop (terms and conditions, privacy policy, the minimum age for an
 * account), read from XTCI and kept for an hour per XTCI service (partner and country). Blocks
 * while reading: call off the main thread. A failed read throws unchecked.
 */
public final class TimedCacheTerms {
	static final long MAX_AGE_MILLIS = TimeUnit.HOURS.toMillis(1);

	private interface Loader<T> {
		T load(XTCIService xtci) throws XTCIException, XTCIServiceException;
	}

	private static final class Entry {
		final Object value;
		final long time;

		Entry(Object value, long time) {
			this.value = value;
			this.time = time;
		}
	}

	private static final Map<String, Entry> sCache = new HashMap<>();

	private TimedCacheTerms() {
	}

	/** The terms and conditions as HTML. */
	public static String getTermsAndConditions(XTCIService xtci) {
		return get("terms", xtci, XTCIService::getTermsAndConditions);
	}

	/** The privacy policy as HTML. */
	public static String getPrivacyPolicy(XTCIService xtci) {
		return get("privacy", xtci, XTCIService::getPrivacyPolicy);
	}

	/** The age a customer must confirm to register. */
	public static int getMinimumAge(XTCIService xtci) {
		return get("minimumAge", xtci, XTCIService::getMinimumAge);
	}

	@SuppressWarnings("unchecked")
	private static <T> T get(String name, XTCIService xtci, Loader<T> loader) {
		final String key = name + "@" + System.identityHashCode(xtci);
		final long now = System.currentTimeMillis();
		synchronized (TimedCacheTerms.class) {
			final Entry e = sCache.get(key);
			if (e != null && now - e.time < MAX_AGE_MILLIS) {
				return (T) e.value;
			}
		}
		final T value;
		try {
			value = loader.load(xtci);
		} catch (XTCIException | XTCIServiceException e) {
			throw new RuntimeException("reading the " + name + " text from XTCI failed", e);
		}
		synchronized (TimedCacheTerms.class) {
			sCache.put(key, new Entry(value, now));
		}
		return value;
	}
}
