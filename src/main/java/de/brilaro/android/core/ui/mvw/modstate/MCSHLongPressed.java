package de.brilaro.android.core.ui.mvw.modstate;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners which child was long pressed, and, to the listeners that want it, when the
 * finger was lifted after it.
 */
public class MCSHLongPressed {

	public interface MCSHLongPressedListener {
		void onLongPressed(View view, int index);
	}

	public interface MCSHLongPressedAndRelasedListener extends MCSHLongPressedListener {
		void onLongPressRelease(View view, int index);
	}

	private final List<MCSHLongPressedListener> mListeners = new ArrayList<>();

	public void registerListner(MCSHLongPressedListener listener) {
		mListeners.add(listener);
	}

	public void clearListener() {
		mListeners.clear();
	}

	public void onLongPressed(View view, int index) {
		for (MCSHLongPressedListener l : new ArrayList<>(mListeners)) {
			l.onLongPressed(view, index);
		}
	}

	public void onReleased(View view, int index) {
		for (MCSHLongPressedListener l : new ArrayList<>(mListeners)) {
			if (l instanceof MCSHLongPressedAndRelasedListener) {
				((MCSHLongPressedAndRelasedListener) l).onLongPressRelease(view, index);
			}
		}
	}
}
