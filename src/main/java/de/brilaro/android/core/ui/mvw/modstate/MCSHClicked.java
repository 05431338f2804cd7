/*
 * Passes each tap on a child, with its index, on to every registered listener in order of
 * registration.
 */
package de.brilaro.android.core.ui.mvw.modstate;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners which child was tapped.
 */
public class MCSHClicked {

	public interface MCSHClickedListener {
		void onClicked(View view, int index);
	}

	private final List<MCSHClickedListener> mListeners = new ArrayList<>();

	public void registerListner(MCSHClickedListener listener) {
		mListeners.add(listener);
	}

	public void clearListener() {
		mListeners.clear();
	}

	public void onClicked(View view, int index) {
		// A copy is iterated so a listener may register or clear listeners while being notified.
		for (MCSHClickedListener l : new ArrayList<>(mListeners)) {
			l.onClicked(view, index);
		}
	}
}
