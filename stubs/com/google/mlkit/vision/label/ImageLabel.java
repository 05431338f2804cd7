// Stands in for ML Kit's ImageLabel (com.google.mlkit image-labeling, not served here).
package com.google.mlkit.vision.label;

public class ImageLabel
{
	private final String mText;
	private final float mConfidence;
	private final int mIndex;

	public ImageLabel(String text, float confidence, int index)
	{
		mText = text;
		mConfidence = confidence;
		mIndex = index;
	}

	public String getText()
	{
		return mText;
	}

	public float getConfidence()
	{
		return mConfidence;
	}

	public int getIndex()
	{
		return mIndex;
	}
}
