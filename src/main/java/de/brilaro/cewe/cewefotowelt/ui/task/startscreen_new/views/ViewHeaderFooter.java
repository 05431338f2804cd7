/*
 * Stacks two frames vertically: the header frame takes the height the footer leaves, and the
 * footer frame is only as tall as its content. setHeader and setFooter first empty their frame and
 * then add the new view, so a null argument just clears that frame. The getters hand out the
 * frames themselves for callers that fill them directly. Nothing is loaded later, which is why
 * isLoaded returns at once.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.IAsyncLoader;

/**
 * A header above a footer, each in its own frame. Setting one replaces the view shown there.
 */
public class ViewHeaderFooter extends LinearLayout implements IAsyncLoader {

    private final FrameLayout mHeaderFrame;
    private final FrameLayout mFooterFrame;

    public ViewHeaderFooter(Context context) {
        this(context, null);
    }

    public ViewHeaderFooter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewHeaderFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        mHeaderFrame = new FrameLayout(context);
        mFooterFrame = new FrameLayout(context);
        // A height of 0 with weight 1 gives the header all the height left after the wrap-content
        // footer is measured, e.g. 800 px in total with a 120 px footer leaves the header 680 px.
        addView(mHeaderFrame, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        addView(mFooterFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The frames are built in the constructor.
     */
    @Override
    public void isLoaded() {
    }

    public FrameLayout getHeaderFrame() {
        return mHeaderFrame;
    }

    public FrameLayout getFooterFrame() {
        return mFooterFrame;
    }

    public void setHeader(View header) {
        mHeaderFrame.removeAllViews();
        if (header != null) {
            mHeaderFrame.addView(header, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    public void setFooter(View footer) {
        mFooterFrame.removeAllViews();
        if (footer != null) {
            mFooterFrame.addView(footer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }
    }
}
