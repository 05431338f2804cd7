package de.brilaro.android.sourcemanager;

/**
 * How an error handler may fix a failed access.
 */
public class ErrHandlerSettings {
	private boolean mUseDTOCache = true;
	private boolean mSearchForAlternativePath = true;

	/** The resource is read again from its data source, not from the cache. */
	public ErrHandlerSettings disableDTOCache() {
		mUseDTOCache = false;
		return this;
	}

	/** A missing resource is not searched for elsewhere. */
	public ErrHandlerSettings disableSearchForAlternativePath() {
		mSearchForAlternativePath = false;
		return this;
	}

	public boolean isUseDTOCache() {
		return mUseDTOCache;
	}

	public boolean isSearchForAlternativePath() {
		return mSearchForAlternativePath;
	}
}
