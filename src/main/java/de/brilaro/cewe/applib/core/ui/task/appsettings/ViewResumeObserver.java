package de.brilaro.cewe.applib.core.ui.task.appsettings;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.lang.ref.WeakReference;

/**
 * To update view after resuming the app as necessary and use a weak reference to the
 * view. This will prevent memory leaks.
 */
public class ViewResumeObserver implements LifecycleEventObserver {
    /**
     * Weak so the lifecycle does not keep the listener alive.
     */
    private WeakReference<OnResumeListener> mRef;

    public ViewResumeObserver(OnResumeListener listener) {
        mRef = new WeakReference<>(listener);
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        OnResumeListener listener = mRef.get();
        // Once the listener has been collected, the observer unregisters itself on the next event
        // instead of staying registered.
        if (listener == null) {
            source.getLifecycle().removeObserver(this);
            return;
        }
        if (event == Lifecycle.Event.ON_RESUME) {
            listener.refresh();
        }
    }

    public interface OnResumeListener {
        void refresh();
    }
}
