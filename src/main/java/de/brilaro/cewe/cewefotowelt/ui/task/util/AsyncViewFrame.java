package de.brilaro.cewe.cewefotowelt.ui.task.util;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.log.Log;

import java.util.concurrent.Callable;

/**
 * Enables asynchronous initialisations
 */
public class AsyncViewFrame extends FrameLayout {

    protected View                   mContent;
    protected SimpleCondition        mLoaded;

    /**
     * Builds the content view off the calling thread through UIController.asyncViewInit. mLoaded
     * is signalled after call() succeeds and main.run has been handed the addView step. If call()
     * throws, mLoaded is signalled all the same: getContent() returns null, isLoaded() stays false.
     */
    public AsyncViewFrame(Context context, final Callable<View> viewInitStrategy) {
        super(context);
        mLoaded = new SimpleCondition();
        UIController.asyncViewInit(new Runnable() {
            @Override
            public void run() {
                try {
                    mContent = viewInitStrategy.call();
                    main.run(new Runnable() {
                        @Override
                        public void run() {
                            addView(mContent);
                        }
                    });
                } catch (Exception e) {
                    Log.e(AsyncViewFrame.this.getClass(), "Error in init", e);
                    e.printStackTrace();
                }
                mLoaded.signal();
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded.isSignaled() && mContent != null;
    }

    /**
     * Waits on mLoaded, so a caller never sees mContent before the init strategy has assigned it.
     */
    public View getContent() throws InterruptedException {
        mLoaded.await();
        return mContent;
    }
}
