package de.brilaro.android.core.ui.mvw.model;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter for the mvw lists that can also report items appended at its end, so a list adds the
 * new children instead of binding all of them again.
 */
public abstract class MVAbsAdapter extends BaseAdapter {

	/**
	 * Told when items were appended.
	 */
	public interface DataSetAddedObserver {
		void onDataSetAdded();
	}

	private final List<DataSetAddedObserver> mAddedObservers = new ArrayList<>();

	public void registerDataSetAddedObserver(DataSetAddedObserver observer) {
		synchronized (mAddedObservers) {
			mAddedObservers.add(observer);
		}
	}

	public void unregisterDataSetAddedObserver(DataSetAddedObserver observer) {
		synchronized (mAddedObservers) {
			mAddedObservers.remove(observer);
		}
	}

	/**
	 * Items were appended and the ones before are unchanged; without an observer for appends this
	 * is a full change.
	 */
	public void notifyDataSetAdded() {
		List<DataSetAddedObserver> observers;
		synchronized (mAddedObservers) {
			observers = new ArrayList<>(mAddedObservers);
		}
		if (observers.isEmpty()) {
			notifyDataSetChanged();
			return;
		}
		for (DataSetAddedObserver o : observers) {
			o.onDataSetAdded();
		}
	}
}
