package io;

/**
 * The progress of a byte transfer: the bytes done so far, the total, and the bytes added since
 * the previous report.
 */
public final class ByteProgress {
	private final long mCurrent;
	private final long mMax;
	private final long mDelta;

	public ByteProgress(long current, long max, long delta) {
		mCurrent = current;
		mMax = max;
		mDelta = delta;
	}

	public long getMax() {
		return mMax;
	}

	public long getDelta() {
		return mDelta;
	}

	/**
	 * @return current/max between 0 and 1; 0 while the total is unknown
	 */
	public float getProgress() {
		return mMax <= 0 ? 0f : Math.min(1f, (float) mCurrent / mMax);
	}
}
