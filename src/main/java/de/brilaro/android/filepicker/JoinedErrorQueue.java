package de.brilaro.android.filepicker;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Errors of several loaders (one per folder or source) shown one dialog at a time: an error of the
 * same kind as one waiting or shown (same class and message) joins it instead of opening another
 * dialog. The dialog's retry (doRetry) tells every joined loader to load again and shows the next
 * error. A dialog closed without retry keeps its kind joined until clear().
 */
public class JoinedErrorQueue {

	/**
	 * Told when the error's dialog was answered; needsRefresh when the user asked to retry.
	 */
	public interface OnErrorDone {
		void onErrorDone(Throwable err, boolean needsRefresh);
	}

	private static final class Entry {
		final Throwable err;
		final Runnable showDialog;
		final List<OnErrorDone> listeners = new ArrayList<>();

		Entry(Throwable err, Runnable showDialog) {
			this.err = err;
			this.showDialog = showDialog;
		}

		boolean sameKind(Throwable other) {
			return err.getClass() == other.getClass() && Objects.equals(err.getMessage(), other.getMessage());
		}
	}

	private final LinkedList<Entry> mWaiting = new LinkedList<>();
	private Entry mShowing;

	public void enqueue(Throwable err, Runnable showDialog, OnErrorDone listener) {
		Entry show = null;
		synchronized (this) {
			Entry joined = null;
			if (mShowing != null && mShowing.sameKind(err)) {
				joined = mShowing;
			} else {
				for (Entry e : mWaiting) {
					if (e.sameKind(err)) {
						joined = e;
						break;
					}
				}
			}
			if (joined == null) {
				joined = new Entry(err, showDialog);
				mWaiting.add(joined);
			}
			if (listener != null) {
				joined.listeners.add(listener);
			}
			if (mShowing == null) {
				show = mShowing = mWaiting.poll();
			}
		}
		if (show != null) {
			show.showDialog.run();
		}
	}

	/**
	 * The shown error's loaders load again, and the next waiting error shows.
	 */
	public void doRetry() {
		Entry done;
		Entry next;
		synchronized (this) {
			done = mShowing;
			next = mShowing = mWaiting.poll();
		}
		if (done != null) {
			for (OnErrorDone l : done.listeners) {
				l.onErrorDone(done.err, true);
			}
		}
		if (next != null) {
			next.showDialog.run();
		}
	}

	/**
	 * Forgets all errors, shown or waiting, without telling their loaders.
	 */
	public synchronized void clear() {
		mShowing = null;
		mWaiting.clear();
	}

	public synchronized boolean isEmpty() {
		return mShowing == null && mWaiting.isEmpty();
	}
}
