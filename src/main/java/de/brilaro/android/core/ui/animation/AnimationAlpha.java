/*
 * Animates a bare float instead of a view property: each frame's value goes into the
 * Transformation's alpha slot, and matrix and bounds are reported unchanged, so the value can be
 * read back as any number, such as a pixel offset.
 */
package de.brilaro.android.core.ui.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class AnimationAlpha extends Animation {
    private float mFromAlpha;
    private float mToAlpha;

    public AnimationAlpha(float fromAlpha, float toAlpha) {
	mFromAlpha = fromAlpha;
	mToAlpha = toAlpha;

	initialize(0, 0, 0, 0);
    }

    public void set(float fromAlpha, float toAlpha) {
	mFromAlpha = fromAlpha;
	mToAlpha = toAlpha;
    }

    public float getToAlpha() {
	return mToAlpha;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
	float alpha = mFromAlpha;
	// Linear blend: from 100 to 300 at interpolated time 0.25 gives 150.
	alpha += (mToAlpha - mFromAlpha) * interpolatedTime;
	t.setAlpha(alpha);
    }

    @Override
    public boolean willChangeTransformationMatrix() {
	return false;
    }

    @Override
    public boolean willChangeBounds() {
	return false;
    }
}
