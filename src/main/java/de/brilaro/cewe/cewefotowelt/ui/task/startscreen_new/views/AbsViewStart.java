package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.widget.FrameLayout;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;

/**
 * Base of the views the start screen is built from. The view is built again by {@link #setup()}
 * when the configuration (e.g. the orientation) changes, since the layout of the tiles depends
 * on it.
 */
@SuppressLint("ViewConstructor")
public abstract class AbsViewStart extends FrameLayout {

    private final ViewContext mViewContext;

    public AbsViewStart(ViewContext viewContext) {
        super(viewContext.getContext());
        mViewContext = viewContext;
    }

    public ViewContext getViewContext() {
        return mViewContext;
    }

    /**
     * Builds the content of the view again.
     */
    public abstract void setup();

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setup();
    }
}
