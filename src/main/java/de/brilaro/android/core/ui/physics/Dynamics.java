package de.brilaro.android.core.ui.physics;

import android.view.animation.AnimationUtils;

/**
 * A one-dimensional motion between a lower and an upper limit. Subclasses move the position in
 * onUpdate; outside the limits the motion turns into snapping back (state 2).
 */
public abstract class Dynamics
{
	/** state 0: moving freely */
	protected static final int STATE_MOVING = 0;
	/** state 1: resting within the limits */
	protected static final int STATE_RESTING = 1;
	/** state 2: snapping towards the limit */
	protected static final int STATE_SNAPPING = 2;

	protected float mPosition;
	protected float mStartPosition;
	protected float mVelocity;
	protected float mMaxPosition = Float.MAX_VALUE;
	protected float mMinPosition = -Float.MAX_VALUE;
	protected long mStartTime;
	protected long mLastTime;
	protected int mState = STATE_RESTING;

	public void setState(float position, float velocity, long now)
	{
		mPosition = mStartPosition = position;
		mVelocity = velocity;
		mStartTime = mLastTime = now;
		mState = isWithinLimits() ? STATE_MOVING : STATE_SNAPPING;
		onStart();
	}

	public void setMaxPosition(float maxPosition)
	{
		mMaxPosition = maxPosition;
	}

	public void setMinPosition(float minPosition)
	{
		mMinPosition = minPosition;
	}

	public float getPosition()
	{
		return mPosition;
	}

	/**
	 * Advances the motion to now. Returns whether it still moves.
	 */
	public boolean update(long now)
	{
		long dt = now - mLastTime;
		mLastTime = now;
		if (mState == STATE_RESTING)
		{
			return false;
		}
		boolean moving = onUpdate(now, dt);
		if (!moving && mState == STATE_MOVING)
		{
			// a finished fling outside the limits snaps back
			mState = isWithinLimits() ? STATE_RESTING : STATE_SNAPPING;
			return mState == STATE_SNAPPING;
		}
		return moving;
	}

	public boolean update()
	{
		return update(AnimationUtils.currentAnimationTimeMillis());
	}

	public boolean isAtRest()
	{
		return mState == STATE_RESTING;
	}

	protected boolean isWithinLimits()
	{
		return mPosition <= mMaxPosition && mPosition >= mMinPosition;
	}

	/** Signed distance from the position to the nearest limit, 0 within the limits. */
	protected float getDistanceToLimit()
	{
		if (mPosition > mMaxPosition)
		{
			return mMaxPosition - mPosition;
		}
		if (mPosition < mMinPosition)
		{
			return mMinPosition - mPosition;
		}
		return 0;
	}

	protected void onStart()
	{
	}

	protected abstract boolean onUpdate(long currentTimeMillis, long dt);
}
