/*
 * Shows one print rendered by a PrintEditorDrawable that serves as the view's background, with
 * child views for the loading spinner, the low-resolution warning and the error button laid over
 * it. setPrint clears those children and starts rendering at alpha 0. When rendering is done, it
 * fades the drawable in and checks the resolution, or adds an error button whose retry calls
 * setPrint again. Drag gestures become movePrint calls with the finger's delta, and the drawable
 * is destroyed when the view leaves the window.
 */
package de.brilaro.cewe.applib.print.ui.task.c_editprints.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreview;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.drawables.PrintEditorDrawable;
import de.brilaro.cewe.applib.print.util.UtilPrintInfo;
import de.brilaro.cewe.applib.print.view.ViewInfoButton;
import de.brilaro.cewe.prints.model.Print;

import java.io.IOException;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.datasource.DataSourcePool;

/**
 * custom view, displays the composed images
 */
public class ViewImageEditor extends FrameLayout {

    private float mLastTouchX;
    private float mLastTouchY;
    /**
     * One drawable is created with the view and reused by every setPrint call; the render callback
     * and the spinner check both read its current state.
     */
    private PrintEditorDrawable mPrintDrawable = new PrintEditorDrawable(getContext(), 0.3f);

    public ViewImageEditor(Context context) {
        this(context, null);
    }

    public ViewImageEditor(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewImageEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns a ProgressBar suitable for overlaying an image or based on a background drawable
     */
    protected ProgressBar createProgressBar() {
        ProgressBar bar = new ProgressBar(getContext());
        bar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        bar.setIndeterminate(true);
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        bar.setLayoutParams(lp);
        return bar;
    }

    private void checkResolution(DataSourcePool dataSourcePool, Print print) {
        try {
            // Failures while reading the resolution are logged and not rethrown, so the print
            // stays shown and only the warning button is left out.
            if (UtilPrintInfo.isPrintDensityTooLow(getContext(), dataSourcePool, print)) {

                ViewInfoButton.addWarningButtonToParent(
                        this, R.drawable.ic_action_warning_light, () -> Dlg.showMessage(getContext(), getContext().
                                getString(R.string.pb_text_image_low_dpi)));
            }
        } catch (IOException e) {
            LoggerFactory.getLogger(getClass()).error("Could not load print resource resolution", e);
        } catch (IllegalStateException e) {
            LoggerFactory.getLogger(getClass()).error("Something wrong with article", e);
        }
    }

    /**
     * Start rendering the given print
     * Must be called from the UI-Thread
     *
     * @param dataSourcePool Service locator for resources
     * @param print          The print element to render
     * @param others         Other prints, passed on to the error button
     * @param imagePreview   Alternative preview image to use while rendering
     */
    public void setPrint(final DataSourcePool dataSourcePool, final Print print, List<Print> others, ImagePreview imagePreview) {

        // Removes the spinner, warning and error buttons left from an earlier print before
        // rendering starts again.
        removeAllViewsInLayout();
        mPrintDrawable.setPrint(dataSourcePool, print, imagePreview);
        mPrintDrawable.setAlpha(0);
        // Clears the children a second time, so a spinner added by the delayed check below is gone
        // once rendering finishes. A rendered print then fades from alpha 1 to 255.
        mPrintDrawable.isRenderDone().then(() -> {
            removeAllViewsInLayout();
            if (mPrintDrawable.isRendered()) {
                ObjectAnimator.ofInt(mPrintDrawable, "alpha", 1, 255).start();
                checkResolution(dataSourcePool, print);
            }
            if (mPrintDrawable.isError()) {
                // The retry action repeats setPrint with the same arguments, which restarts the
                // whole render cycle.
                UtilPrintInfo.addPrintErrorButtonToParent(this, mPrintDrawable.getError(), print, others, null, () -> setPrint(dataSourcePool, print, others, imagePreview));
            }
        });


        // If rendering finishes within 1000 ms, no spinner is added; if it finishes later, the
        // done callback removes the spinner again.
        main.runDelayed(1000, () -> {
            // If the print has not yet been rendered after 1 second, show a loading spinner
            if (mPrintDrawable != null && !mPrintDrawable.isRenderDone().isSignaled()) {
                addView(createProgressBar());
            }
        });

        setBackground(mPrintDrawable);
        setForeground(null);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Deltas are taken against the last recorded position: a last position of (100, 50) and a
        // move to (110, 45) give movePrint(10, -5). ACTION_DOWN only records the start, so the
        // first move does not jump.
        float x = event.getX() - mLastTouchX;
        float y = event.getY() - mLastTouchY;
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (mPrintDrawable != null) {
                    mPrintDrawable.movePrint(x, y);
                }
                mLastTouchX = event.getX();
                mLastTouchY = event.getY();
                return true;
            case MotionEvent.ACTION_DOWN:
                mLastTouchX = event.getX();
                mLastTouchY = event.getY();
                return true;
            default:
                // Other actions, including ACTION_UP, go to the default FrameLayout handling.
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mPrintDrawable.destroy();
    }
}
