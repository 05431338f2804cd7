package de.brilaro.cewe.applib.core.ui.task.prjcheck.view;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.TransitionDrawable;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.state.PageModel;
import de.brilaro.cewe.applib.core.utils.UtilDrawable;

import java.util.List;

/**
 * The rendered preview of a page group. It internally stores three main
 * layers, (1) the base, (2) the same base darkened and including the marked issues and (3) only the marked issues on a
 * transparent bitmap. All three layers need to represent the exact same dimension. This class uses an empty default
 * layer for simplicity of implementation reasons. Layer updates are done in-place, so the consumer does not need to
 * set a new drawable instance.
 * <p/>
 * A typical usage would be:
 * <pre>
 *     PPMPreviewDrawable drawable = new PPMPreviewDrawable(...);
 *     ...
 *     //show an initial preview ASAP
 *     drawable.renderBaseLowRes();
 *     //render base in full resolution
 *     drawable.renderBaseHighRes();
 *     drawable.animateMark(fadeDuration);
 *     ...
 *     drawable.animateUnmark(fadeDuration);
 * </pre>
 */
public class PPMPreviewDrawable extends LayerDrawable {

    protected PPMRenderer mRenderer;

    /**
     * The rendered base
     */
    protected LayerDrawable mBaseLayer;

    protected LayerDrawable mMarkedLayer;
    protected LayerDrawable mMarkedBaseLayer;
    protected LayerDrawable mBackgroundLayer;

    /**
     * The main layer which is shown, a ripple over the background layer, masked by the issue rects
     */
    protected Drawable mMainLayer;

    protected Resources mResources;
    protected int mMarkedAlpha = 50;

    public PPMPreviewDrawable(Resources res, PPMRenderer renderer, PageModel pageModel, List<Issue> issues, int width, int height) {
        super(new Drawable[]{new ColorDrawable()});
        mResources = res;
        mRenderer = renderer;
        // This must run before renderIssuesMarked and renderIssuesMask, which need the viewport
        // and page model it sets.
        mRenderer.setRenderParams(pageModel, issues, width, height);

        //create transparent layers, so that we can update them individually
        mBaseLayer = new LayerDrawable(new Drawable[]{new ColorDrawable()});
        Bitmap marked = mRenderer.renderIssuesMarked(mMarkedAlpha);
        mMarkedLayer = new LayerDrawable(new Drawable[]{new BitmapDrawable(mResources, marked)});
        // mBaseLayer is shared here by reference. Updating it in place also updates this composite
        // and any transition holding it.
        mMarkedBaseLayer = new LayerDrawable(new Drawable[]{mBaseLayer, mMarkedLayer});
        // This wrapper's single child is swapped by animateMark and animateUnmark, while the
        // ripple keeps the same content drawable.
        mBackgroundLayer = new LayerDrawable(new Drawable[]{mMarkedBaseLayer});

        //mask
        Bitmap mask = mRenderer.renderIssuesMask();
        // The ripple is masked by the opaque issue rects, so it shows only inside them.
        mMainLayer = new RippleDrawable(ColorStateList.valueOf(Color.WHITE), mBackgroundLayer, new BitmapDrawable(mResources, mask));

        // This replaces the placeholder passed to super, which exists only so that layer 0 is
        // present.
        setDrawableByLayerId(getId(0), mMainLayer);
    }


    @Override
    public void setHotspot(float x, float y) {
        super.setHotspot(x, y);

        //reset the marked alpha to zero
        setMarkedAlpha(0);
    }

    /**
     * Sets the alpha value of the marked issues. A value of 0 would mean fully transparent, 255 solid
     * marked.
     */
    protected void setMarkedAlpha(int markedAlpha) {
        // Skip the re-render when nothing changed. Each render allocates a full-size bitmap.
        if (mMarkedAlpha != markedAlpha) {
            mMarkedAlpha = markedAlpha;
            // Rendering runs on the calling thread, and only the layer swap is posted to the main
            // thread.
            Bitmap markedLayer = mRenderer.renderIssuesMarked(mMarkedAlpha);
            main.run(() -> UtilDrawable.updateWrappedDrawable(
                    mMarkedLayer, new BitmapDrawable(mResources, markedLayer), true));
        }
    }

    public void renderBaseLowRes() throws InterruptedException {
        mRenderer.setHighResEnabled(false);
        renderBase();
    }

    public void renderBaseHighRes() throws InterruptedException {
        mRenderer.setHighResEnabled(true);
        renderBase();
    }

    protected void renderBase() throws InterruptedException {
        // The heavy render runs on the caller's thread and may throw InterruptedException before
        // any layer is touched.
        Bitmap base = mRenderer.renderGroup();
        main.run(() -> UtilDrawable.updateWrappedDrawable(
                mBaseLayer, new BitmapDrawable(mResources, base), true));
    }

    public void animateMark(int fadeDuration) {
        main.run(() -> {
            // Both ends stay the shared layer instances, so base updates made later still show
            // during and after the fade.
            TransitionDrawable markTransition = UtilDrawable.createTransitionDrawable(mBaseLayer, mMarkedBaseLayer, fadeDuration);
            UtilDrawable.updateWrappedDrawable(mBackgroundLayer, markTransition, false);
        });
    }

    public void animateUnmark(int fadeDuration) {
        main.run(() -> {
            TransitionDrawable unMarkTransition = UtilDrawable.createTransitionDrawable(mMarkedBaseLayer, mBaseLayer, fadeDuration);
            UtilDrawable.updateWrappedDrawable(mBackgroundLayer, unMarkTransition, false);
        });
    }
}
