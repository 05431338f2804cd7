/*
 * Drives a fling animation: onStart turns the start velocity into a duration and a signed distance
 * with a logarithmic deceleration model, and onUpdate then places mPosition along a precomputed
 * spline according to elapsed time. A second mode, used while mState is 2, instead moves the
 * position toward the limit by a fraction of the remaining distance each frame, until it slows
 * below a threshold and is back within limits. The spline tables are static and filled once.
 * mPhysicalCoeff is also static and is rewritten by every constructor.
 */
package de.brilaro.android.core.ui.physics;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;

public class SimpleDynamics extends Dynamics
{
	/**
	 * Normalized distance sampled at 101 evenly spaced time fractions, where index i means i/100
	 * of the duration; the last entry is forced to 1.
	 */
	private final static float[] SPLINE_POSITION = new float[101];
	private final static float[] SPLINE_TIME = new float[101];
	private static float MINIMUM_VELOCITY_FOR_SNAPPING = 0.5f;
	/**
	 * About 2.358 (ln 0.78 / ln 0.9); this value minus one divides the log term in both the
	 * duration and the distance formulas.
	 */
	private static float DECELERATION_RATE = (float) (Math.log(0.78) / Math.log(0.9));
	private static float mPhysicalCoeff;
	/** current velocity */
	float mCurrVelocity;
	private int mSplineDuration;
	private int mSplineDistance;
	/** duration in millisecond */
	int mDuration;
	/** factor applied to the distance to the limit while snapping */
	private float m_snapToFactor;
	private float mFlingFriction = ViewConfiguration.getScrollFriction();

	static
	{
		float x_min = 0.0f;
		float y_min = 0.0f;
		// For each time fraction alpha = i/100, bisection finds the curve parameter x whose time
		// coordinate matches alpha within 1e-5, then stores the distance coordinate at that x.
		// x_min and y_min are not reset, so each search starts from the previous root.
		for (int i = 0; i < 100; i++)
		{
			float alpha = i / 100.0f;
			float x_max = 1.0f;
			float x, tx, coef;
			while (true)
			{
				x = x_min + (x_max - x_min) / 2.0f;
				coef = 3.0f * x * (1.0f - x);
				tx = coef * ((1.0f - x) * 0.175f + x * 0.35f) + x * x * x;
				if (Math.abs(tx - alpha) < 1E-5) break;
				if (tx > alpha) x_max = x;
				else x_min = x;
			}
			SPLINE_POSITION[i] = coef * ((1.0f - x) * 0.5f + x) + x * x * x;
			float y_max = 1.0f;
			float y, dy;
			while (true)
			{
				y = y_min + (y_max - y_min) / 2.0f;
				coef = 3.0f * y * (1.0f - y);
				dy = coef * ((1.0f - y) * 0.5f + y) + y * y * y;
				if (Math.abs(dy - alpha) < 1E-5) break;
				if (dy > alpha) y_max = y;
				else y_min = y;
			}
			SPLINE_TIME[i] = coef * ((1.0f - y) * 0.175f + y * 0.35f) + y * y * y;
		}
		// The loop covers only indices 0 to 99, so the endpoint is set directly.
		SPLINE_TIME[100] = SPLINE_POSITION[100] = 1.0f;
	}

	/**
	 * Sets the shared coefficient from screen density. For example, density 2 gives 320 pixels per
	 * inch, which is then multiplied by 386.0878 and by 0.84.
	 */
	static void initializeFromContext(Context context)
	{

		float ppi = context.getResources().getDisplayMetrics().density * 160.0f;
		float coeff = ppi // pixels per inch
				* 386.0878f; // g (m/s^2) * inch/meter
		ViewConfiguration.getScrollFriction();
		mPhysicalCoeff = coeff * 0.84f; // look and feel tuning
	}

	/**
	 * Creates a friction-based dynamics
	 *
	 * @param _snapToFactor factor applied to the distance to the limit while snapping
	 */
	public SimpleDynamics(Context ctx, float _snapToFactor)
	{
		initializeFromContext(ctx);
		m_snapToFactor = _snapToFactor;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		mCurrVelocity = mVelocity;
		// Zero velocity leaves the duration and distance at 0, so onUpdate ends the fling on its
		// first frame.
		mDuration = mSplineDuration = 0;
		double totalDistance = 0;
		if (mVelocity != 0.0f)
		{
			// Velocity is truncated to int. A magnitude below 1 makes the log in
			// getSplineDeceleration negative infinity, and both results become 0.
			mDuration = mSplineDuration = getSplineFlingDuration((int) mVelocity);
			totalDistance = getSplineFlingDistance((int) mVelocity);
		}
		// Distance is computed from the absolute velocity, so the sign is restored here.
		mSplineDistance = (int) (totalDistance * Math.signum(mVelocity));

	}

	/**
	 * Returns milliseconds as 1000 * exp(l / (rate - 1)). Example: when 0.35*|v| equals
	 * mFlingFriction*mPhysicalCoeff, l is 0, so the duration is 1000 ms and the distance is
	 * mFlingFriction*mPhysicalCoeff.
	 */
	private int getSplineFlingDuration(int _velocity)
	{
		final double l = getSplineDeceleration(_velocity);
		final double decelMinusOne = DECELERATION_RATE - 1.0;
		return (int) (1000.0 * Math.exp(l / decelMinusOne));
	}

	private double getSplineFlingDistance(int _velocity)
	{
		final double l = getSplineDeceleration(_velocity);
		final double decelMinusOne = DECELERATION_RATE - 1.0;
		return mFlingFriction * mPhysicalCoeff * Math.exp(DECELERATION_RATE / decelMinusOne * l);
	}

	private double getSplineDeceleration(int _velocity)
	{
		return Math.log(0.35f * Math.abs(_velocity) / (mFlingFriction * mPhysicalCoeff));
	}

	@Override
	protected boolean onUpdate(long currentTimeMillis, long dt)
	{
		final float diff = getDistanceToLimit();
		// state 2: snapping towards the limit
		if (mState == 2)
		{
			mCurrVelocity = diff * m_snapToFactor;
			// dt is in milliseconds, so velocity is per second; each step closes
			// m_snapToFactor*dt/1000 of the gap.
			mPosition += dt * mCurrVelocity / 1000;
			if (mCurrVelocity > MINIMUM_VELOCITY_FOR_SNAPPING || !isWithinLimits())
			{
				return true;
			}
			else
			{
				// state 1: resting within the limits
				mState = 1;
				return false;
			}
		}
		else
		{
			/*
			 * return a stable and current value for the dynamics
			 */
			long t = AnimationUtils.currentAnimationTimeMillis() - mStartTime;
			if (t == 0)
			{
				return mDuration > 0;
			}
			// Returning here also prevents the division below when mSplineDuration is 0.
			if (t > mDuration)
			{
				return false;
			}
			float distanceCoef = 1.f;
			float velocityCoef = 0.0f;
			final float timePerSplineNode = t / (float) mSplineDuration;
			// Example: t = 250 ms of a 1000 ms fling gives a fraction of 0.25 and index 25. The
			// position is interpolated between entries 25 and 26, and the slope between them
			// becomes velocityCoef. When t equals the duration, index is 100, so distanceCoef
			// stays 1 and velocity stays 0.
			final int index = (int) (100 * timePerSplineNode);

			if (index < 100)
			{
				final float currentTimeCoef = index / 100.0f;
				final float nextTimeCoef = (index + 1) / 100.0f;

				final float radiusOfCurrentTimeBasedPosition = SPLINE_POSITION[index];
				final float radiusOfNextTimeBasedPosition = SPLINE_POSITION[index + 1];

				velocityCoef = (radiusOfNextTimeBasedPosition - radiusOfCurrentTimeBasedPosition) / (nextTimeCoef - currentTimeCoef);
				distanceCoef = radiusOfCurrentTimeBasedPosition + (timePerSplineNode - currentTimeCoef) * velocityCoef;
			}
			// The slope is per unit of time fraction, so scaling it by distance over duration in
			// ms, and then by 1000, gives units per second.
			mCurrVelocity = velocityCoef * mSplineDistance / mSplineDuration * 1000.0f;

			mPosition = mStartPosition + (int) Math.round((double) (distanceCoef * mSplineDistance));
			return true;
		}
	}
}
