/*
 * Teaser header for a choice page. Its image layout is inflated off the UI thread, attached on the
 * main thread, and kept invisible until the first small image arrives, when it fades in. A
 * condition signaled at the end of that background setup lets isLoaded block callers, and the
 * accessors call it first so fields are not read before inflation. When measured, the teaser takes
 * the height of the scroll view two levels up, so it fills exactly that scroller's height.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.scrollviews.FixedScrollView;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.UtilAnimation;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.IAsyncLoader;
import de.brilaro.core.concurrent.SimpleCondition;

public class ViewTeaser extends ViewHeaderFooter implements IAsyncLoader {

    ViewResourceImage mImage;
    ViewGroup mImageAndDecorations;
    ImageView mPartnerLogo;
    /**
     * Signaled at the end of the background setup, after the header fields have been assigned.
     */
    SimpleCondition mLoaded = new SimpleCondition();

    public ViewTeaser(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public ViewTeaser(Context context) {
        this(context, null);
    }

    public ViewTeaser(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void setup() {
        // Runs asynchronously, so the constructor returns before the fields are set and callers
        // must go through isLoaded.
        UIController.asyncViewInit(() -> {
            mImageAndDecorations = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.view_teaser_header, null);
            mImage = (ViewResourceImage) mImageAndDecorations.findViewById(R.id.view_teaser_header_image);
            mPartnerLogo = (ImageView) mImageAndDecorations.findViewById(R.id.view_teaser_header_image_partner_logo);
            ViewTeaser.super.isLoaded(); // ensure everything is ready for access
            mImage.setOnImageLoaded(new ViewResourceImage.OnImageLoaded() {

                boolean first = true;

                @Override
                public void onSmallImageLoaded(ViewResourceImage viewResourceImage, Bitmap bmp) {
                    if (first) {
                        main.run(() -> {
                            ViewTeaser.this.setVisibility(View.VISIBLE);
                            UtilAnimation.animateAppearance(ViewTeaser.this);
                        });
                        first = false;
                    }
                }

                @Override
                public void onFullImageLoaded(ViewResourceImage viewResourceImage, Bitmap bmp) {

                }
            });
            main.run(() -> {

                // Stays invisible until onSmallImageLoaded reveals it, so the white frame is not
                // shown without its image.
                setVisibility(View.INVISIBLE);
                setFooterDefaultPadding();
                setHeader(mImageAndDecorations);
                ViewTeaser.this.setBackgroundColor(getContext().getResources().getColor(R.color.white));
            });
            mLoaded.signal();
        });
    }

    @Override
    public void isLoaded() {
        super.isLoaded();
        // Waits for the inherited loading first, then blocks uninterruptibly until setup has
        // signaled mLoaded.
        mLoaded.awaitUninterruptibly();
    }

    /**
     * Listviews and some others measure the view multiple times with different specifications. Wrapped into a
     * scrollview, onMeasure is called with an unspecified height.
     * <p>
     * This way we ensure the Teaser has an exact height, matching the surrounding scroll view once it is measured.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An UNSPECIFIED height becomes an EXACTLY spec of the same size; the scroller check below
        // may still override it.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            int size = MeasureSpec.getSize(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        }
        // Expects the teaser to sit in a container directly inside the scroll view, and needs a
        // parent whenever it is measured.
        final ViewParent grandpa = getParent().getParent();

        if (grandpa instanceof FixedScrollView) {
            FixedScrollView sv = (FixedScrollView) grandpa;
            // Before its first measure the scroller reports 0 and the earlier spec is kept;
            // afterwards a scroller measured at 1800 px gives the teaser exactly 1800 px.
            if (sv.getMeasuredHeight() != 0) { // measured at least once
                int size = sv.getMeasuredHeight();
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public void setFooterDefaultPadding() {
        isLoaded(); // ensure consistent access and availability
        // Left, top, right and bottom padding of 6, 12, 6 and 16 dp around the footer frame.
        getFooterFrame().setPadding(UIProperties.dipToPix(6.0F), UIProperties.dipToPix(12.0F), UIProperties.dipToPix(6.0F), UIProperties.dipToPix(16.0F));
    }

    public ViewResourceImage getImage() {
        isLoaded(); // ensure consistent access and availability
        return mImage;
    }

    public void setImage(int resid) {
        isLoaded(); // ensure consistent access and availability
        getImage().setImageResource(resid);
    }

    public void setImagePartnerLogo(Bitmap bmp) {
        isLoaded(); // ensure consistent access and availability
        // A null bitmap hides the logo as GONE, so it takes no layout space.
        if (bmp == null) {
            mPartnerLogo.setVisibility(View.GONE);
        }
        else {
            UtilAnimation.animateAppearance(mPartnerLogo);

            mPartnerLogo.setVisibility(View.VISIBLE);
            mPartnerLogo.setImageBitmap(bmp);
        }

    }

    public void setParentScrollToController(IParentScrollController parenController) {
        isLoaded(); // ensure consistent access and availability
        // Clicking scrolls to the grandparent's height, the same height onMeasure gives the
        // teaser, which moves the teaser just out of view.
        this.setOnClickListener(v -> parenController.scrollToPosition(0, ((ViewGroup) getParent().getParent()).getHeight(), true));

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }
}
