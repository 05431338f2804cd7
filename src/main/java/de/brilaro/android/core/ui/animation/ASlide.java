package de.brilaro.android.core.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

/**
 * Slides a View between two positions. The position in pixels is carried as the alpha value of an
 * {@link AnimationAlpha} and can be read with {@link #getPositionOffset()}.
 */
public class ASlide {

    private View mView;
    private int mFrom;
    private int mTo;

    private long mDuration = 400;
    private Transformation mTrans = new Transformation();

    private int mState = 0; // 0=closed| 1=is opening | 2=open | 3=is closing
    private boolean mChangeVisibility = true;
    private boolean mIsLayoutAnimation = true;
    private final boolean mOpenAtStart;

    private AnimationAlpha mAnimOpenClose;

    private SlideListener mListener;

    /**
     * Creates a Slide Animation, which slides from the top to {@link #close()} and {@link #open()}
     *
     * @param v           The View top anim
     * @param from        Top position to close
     * @param to          Top Position to open
     * @param openAtStart should the animation start a open
     */
    public ASlide(final View v, int from, int to, final boolean openAtStart) {
	this(v, from, to, openAtStart, true, true);
    }

    /**
     * Creates a Slide Animation, which slides from the top to {@link #close()} and {@link #open()}
     *
     * @param v                The View top anim
     * @param from             Top position to close
     * @param to               Top Position to open
     * @param openAtStart      should the animation start a open
     * @param changeVisibility should we change the Visibility of the View
     * @param isLayoutAnimation should we make a layout anim, if so your hierachy must support it!
     */
    public ASlide(final View v, int from, int to, final boolean openAtStart, boolean changeVisibility, boolean isLayoutAnimation) {
	// Must be set before initAnimation(), which reads it to choose the starting position.
	mOpenAtStart = openAtStart;

	mView = v;
	mFrom = from;
	mTo = to;
	mChangeVisibility = changeVisibility;
	mIsLayoutAnimation = isLayoutAnimation;

	// A slide that starts closed is hidden at once; open() makes it VISIBLE again when visibility
	// changes are on.
	if (!openAtStart && changeVisibility) {
	    v.setVisibility(View.GONE);
	}

	initAnimation();

	if (openAtStart) {
	    mState = 2;
	} else {
	    mState = 0;
	}
    }

    public void setTranslocation(int from, int to) {
	if (mFrom == from && mTo == to) {
	    return;
	}
	mFrom = from;
	mTo = to;
	// Both ends get the same value, so the offset stays fixed at the current-state position until
	// the next open() or close().
	if (isOpenOrOpening()) {
	    mAnimOpenClose.set(to, to);
	} else {
	    mAnimOpenClose.set(from, from);
	}
    }

    private void initAnimation() {
	// The Position top start
	if (mOpenAtStart) {
	    // From and to are equal, so the animation yields a constant position until open() or
	    // close() retargets it.
	    mAnimOpenClose = new AnimationAlpha(mTo, mTo);
	} else {
	    mAnimOpenClose = new AnimationAlpha(mFrom, mFrom);
	}
	mAnimOpenClose.setInterpolator(new DecelerateInterpolator());
	mAnimOpenClose.setDuration(mDuration);

	// Fill-after keeps the last value once the animation ends, so getPositionOffset() keeps
	// returning the reached position.
	mAnimOpenClose.setFillAfter(true);
	// Starting now makes getPositionOffset() return the start position immediately.
	mAnimOpenClose.startNow();

	mAnimOpenClose.setAnimationListener(new Animation.AnimationListener() {

	    @Override
	    public void onAnimationStart(Animation animation) {

	    }

	    @Override
	    public void onAnimationRepeat(Animation animation) {

	    }

	    @Override
	    public void onAnimationEnd(Animation animation) {
		// Only the transitional states 1 and 3 advance here; an end seen in state 0 or 2 changes
		// nothing and fires no callback.
		if (mState == 3) { // close
		    mState = 0;
		    if (mChangeVisibility) {
			mView.setVisibility(View.GONE);
		    }

		    if (mListener != null) {
			mListener.onClosed();
		    }

		} else if (mState == 1) { // open
		    mState = 2;
		    if (mListener != null) {
			mListener.onOpened();
		    }
		}
	    }
	});
    }

    /**
     * Shoud the Visibility of the view change by open() or close()
     *
     * @param changeVisibility set to true will set it to GONE on ending of close() or from GONE too VISIBLE with open()
     */
    public void setChangeVisibility(boolean changeVisibility) {
	mChangeVisibility = changeVisibility;
    }

    public void setDuration(long dur) {
	if (mAnimOpenClose != null) {
	    mAnimOpenClose.setDuration(dur);
	}
	mDuration = dur;

    }

    /**
     * Samples the animation at the current animation time. Example: 0 to 200 at interpolated time
     * 0.5 gives 100; the cast truncates fractions.
     */
    public int getPositionOffset() {
	mAnimOpenClose.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTrans);
	return (int) mTrans.getAlpha();
    }

    public boolean open() {
	// Returns false and does nothing if already open or opening.
	if (mState == 2 || mState == 1) {
	    return false;
	}

	if (mChangeVisibility) {
	    mView.setVisibility(View.VISIBLE);
	}
	// In layout mode the animation is not attached to the view, so a layout pass is requested for
	// the new offset to take effect.
	if (mIsLayoutAnimation) {
	    mView.requestLayout();
	}

	mAnimOpenClose.set(mFrom, mTo);

	// Layout mode runs the animation on its own; otherwise the View drives it and receives its
	// transformation.
	if (mIsLayoutAnimation) {
	    mAnimOpenClose.start();
	} else {
	    mView.startAnimation(mAnimOpenClose);
	}
	// The end listener moves state 1 to 2 and fires onOpened().
	mState = 1;

	if (mListener != null) {
	    mListener.onOpen();
	}

	return true;
    }

    public boolean close() {
	// Returns false and does nothing if already closed or closing.
	if (mState == 0 || mState == 3) {
	    return false;
	}

	if (mIsLayoutAnimation) {
	    mView.requestLayout();
	}

	mAnimOpenClose.set(mTo, mFrom);
	mAnimOpenClose.start();
	if (mIsLayoutAnimation) {
	    mAnimOpenClose.start();
	} else {
	    mView.startAnimation(mAnimOpenClose);
	}
	mState = 3;
	if (mListener != null) {
	    mListener.onClose();
	}

	return true;
    }

    public boolean animHasEnded() {
	if (mAnimOpenClose.hasEnded()) {
	    return true;
	}
	return false;
    }

    public void openClose() {
	// An opening slide is reversed through close(); a closing one through open().
	if (mState == 0 || mState == 3) {
	    open();
	} else {
	    close();
	}
    }

    public boolean isOpenOrOpening() {
	if (mState == 2 || mState == 1) {
	    return true;
	}
	return false;
    }

    public boolean isCloseOrClosing() {
	if (mState == 0 || mState == 3) {
	    return true;
	}
	return false;
    }

    public boolean isOpening() {
	return mState == 1;
    }

    public boolean isClosing() {
	return mState == 3;
    }

    public void setSlideListener(SlideListener slide) {
	mListener = slide;
    }

    /**
     * onOpen()/onClose() fire when a slide starts; onOpened()/onClosed() fire when its animation
     * ends.
     */
    public interface SlideListener {
	void onOpen();

	void onOpened();

	void onClose();

	void onClosed();
    }

}
