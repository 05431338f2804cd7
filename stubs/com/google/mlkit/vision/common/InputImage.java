// Stands in for ML Kit's InputImage (com.google.mlkit, not served here): a bitmap and its rotation.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage
{
	private final Bitmap mBitmap;
	private final int mRotationDegrees;

	private InputImage(Bitmap bitmap, int rotationDegrees)
	{
		mBitmap = bitmap;
		mRotationDegrees = rotationDegrees;
	}

	public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees)
	{
		return new InputImage(bitmap, rotationDegrees);
	}

	public Bitmap getBitmapInternal()
	{
		return mBitmap;
	}

	public int getRotationDegrees()
	{
		return mRotationDegrees;
	}
}
