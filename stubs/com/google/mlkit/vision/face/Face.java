// Stands in for ML Kit's detected Face (com.google.mlkit face-detection, not served here).
package com.google.mlkit.vision.face;

import android.graphics.Rect;

/**
 * ML Kit's Face also gives X and Z head angles, landmarks, contours and a tracking id; this stub
 * lacks them.
 */
public class Face
{
	private final Rect mBoundingBox;
	private final Float mLeftEyeOpenProbability;
	private final Float mRightEyeOpenProbability;
	private final Float mSmilingProbability;
	private final float mHeadEulerAngleY;

	public Face(Rect boundingBox, Float leftEyeOpenProbability, Float rightEyeOpenProbability, Float smilingProbability, float headEulerAngleY)
	{
		mBoundingBox = boundingBox;
		mLeftEyeOpenProbability = leftEyeOpenProbability;
		mRightEyeOpenProbability = rightEyeOpenProbability;
		mSmilingProbability = smilingProbability;
		mHeadEulerAngleY = headEulerAngleY;
	}

	public Rect getBoundingBox()
	{
		return mBoundingBox;
	}

	public Float getLeftEyeOpenProbability()
	{
		return mLeftEyeOpenProbability;
	}

	public Float getRightEyeOpenProbability()
	{
		return mRightEyeOpenProbability;
	}

	public Float getSmilingProbability()
	{
		return mSmilingProbability;
	}

	public float getHeadEulerAngleY()
	{
		return mHeadEulerAngleY;
	}
}
