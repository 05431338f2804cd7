package de.brilaro.history;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * The undo and redo history of a model: each pushed version is kept as a copy, so later changes
 * to the model do not touch it. Undo and redo move between the versions; pushing drops the
 * versions that were undone.
 *
 * @param <T> the model
 */
public class History<T> {

	private final UnaryOperator<T> mCopier;
	private final int mMaxVersions;
	private final List<HistoryDescriptor> mDescriptors = new ArrayList<>();
	private final Map<HistoryDescriptor, T> mVersions = new IdentityHashMap<>();
	// index of the current version, -1 while there is none
	private int mCurrent = -1;
	private long mSequence;

	/**
	 * @param copier      makes an independent copy of a model
	 * @param maxVersions the number of versions kept; the oldest go first
	 */
	public History(UnaryOperator<T> copier, int maxVersions) {
		if (maxVersions < 1) {
			throw new IllegalArgumentException("maxVersions < 1");
		}
		mCopier = copier;
		mMaxVersions = maxVersions;
	}

	/**
	 * Stores a copy of the model as the current version, after the current one.
	 */
	public synchronized HistoryDescriptor pushVersion(T model, String msg) {
		while (mDescriptors.size() > mCurrent + 1) {
			mVersions.remove(mDescriptors.remove(mDescriptors.size() - 1));
		}
		HistoryDescriptor d = new HistoryDescriptor(System.currentTimeMillis(), msg, 0, mSequence++);
		mDescriptors.add(d);
		mVersions.put(d, mCopier.apply(model));
		while (mDescriptors.size() > mMaxVersions) {
			mVersions.remove(mDescriptors.remove(0));
		}
		mCurrent = mDescriptors.size() - 1;
		return d;
	}

	/**
	 * The descriptor of the current version, null before the first push.
	 */
	public synchronized HistoryDescriptor getCurrent() {
		return mCurrent < 0 ? null : mDescriptors.get(mCurrent);
	}

	public synchronized boolean canUndo() {
		return mCurrent > 0;
	}

	public synchronized boolean canRedo() {
		return mCurrent >= 0 && mCurrent < mDescriptors.size() - 1;
	}

	/**
	 * Steps back one version.
	 *
	 * @return the descriptor of the version now current, null if there is nothing to undo
	 */
	public synchronized HistoryDescriptor undo() {
		if (!canUndo()) {
			return null;
		}
		mCurrent--;
		return mDescriptors.get(mCurrent);
	}

	/**
	 * Steps forward to the version undone last.
	 *
	 * @return the descriptor of the version now current, null if there is nothing to redo
	 */
	public synchronized HistoryDescriptor redo() {
		if (!canRedo()) {
			return null;
		}
		mCurrent++;
		return mDescriptors.get(mCurrent);
	}

	/**
	 * A copy of the version of the descriptor, to be used as the model; null for a descriptor this
	 * history does not hold.
	 */
	public synchronized T get(HistoryDescriptor descriptor) {
		T version = mVersions.get(descriptor);
		return version == null ? null : mCopier.apply(version);
	}
}
