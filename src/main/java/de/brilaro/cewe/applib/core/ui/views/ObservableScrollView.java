/*
 * Forwards each scroll change, together with the view itself, to at most one listener. Setting a
 * listener replaces the previous one, and null stops the forwarding.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.widget.ScrollView;

/**
 * A ScrollView that tells a listener each time it scrolls.
 */
public class ObservableScrollView extends ScrollView {

	public interface ScrollListener {
		void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
	}

	private ScrollListener mScrollListener;

	public ObservableScrollView(Context context) {
		super(context);
	}

	public void setScrollListener(ScrollListener listener) {
		mScrollListener = listener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// The ScrollView's own handling runs before the listener is told.
		super.onScrollChanged(x, y, oldx, oldy);
		if (mScrollListener != null) {
			mScrollListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
