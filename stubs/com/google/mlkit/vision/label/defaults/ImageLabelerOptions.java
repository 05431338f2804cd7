// Stands in for ML Kit's default ImageLabelerOptions (com.google.mlkit image-labeling, not served
// here).
package com.google.mlkit.vision.label.defaults;

public class ImageLabelerOptions
{
	public static final ImageLabelerOptions DEFAULT_OPTIONS = new ImageLabelerOptions(0.5f);

	private final float mConfidenceThreshold;

	private ImageLabelerOptions(float confidenceThreshold)
	{
		mConfidenceThreshold = confidenceThreshold;
	}

	public float getConfidenceThreshold()
	{
		return mConfidenceThreshold;
	}
}
