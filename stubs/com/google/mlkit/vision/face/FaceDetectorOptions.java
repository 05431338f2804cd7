// Stands in for ML Kit's FaceDetectorOptions (com.google.mlkit face-detection, not served here).
package com.google.mlkit.vision.face;

public class FaceDetectorOptions
{
	public static final int PERFORMANCE_MODE_FAST = 1;
	public static final int PERFORMANCE_MODE_ACCURATE = 2;
	public static final int LANDMARK_MODE_NONE = 1;
	public static final int LANDMARK_MODE_ALL = 2;
	public static final int CLASSIFICATION_MODE_NONE = 1;
	public static final int CLASSIFICATION_MODE_ALL = 2;

	private final int mPerformanceMode;
	private final int mLandmarkMode;
	private final int mClassificationMode;

	private FaceDetectorOptions(int performanceMode, int landmarkMode, int classificationMode)
	{
		mPerformanceMode = performanceMode;
		mLandmarkMode = landmarkMode;
		mClassificationMode = classificationMode;
	}

	public int getPerformanceMode()
	{
		return mPerformanceMode;
	}

	public int getLandmarkMode()
	{
		return mLandmarkMode;
	}

	public int getClassificationMode()
	{
		return mClassificationMode;
	}

	/**
	 * ML Kit's Builder also sets contour mode, minimum face size and tracking; this stub's Builder
	 * lacks them.
	 */
	public static class Builder
	{
		private int mPerformanceMode = PERFORMANCE_MODE_FAST;
		private int mLandmarkMode = LANDMARK_MODE_NONE;
		private int mClassificationMode = CLASSIFICATION_MODE_NONE;

		public Builder setPerformanceMode(int mode)
		{
			mPerformanceMode = mode;
			return this;
		}

		public Builder setLandmarkMode(int mode)
		{
			mLandmarkMode = mode;
			return this;
		}

		public Builder setClassificationMode(int mode)
		{
			mClassificationMode = mode;
			return this;
		}

		public FaceDetectorOptions build()
		{
			return new FaceDetectorOptions(mPerformanceMode, mLandmarkMode, mClassificationMode);
		}
	}
}
