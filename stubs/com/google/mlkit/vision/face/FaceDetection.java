// Stands in for ML Kit's FaceDetection (com.google.mlkit face-detection, not served here). The face
// detection model is not to be had, so the detector finds no faces.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.Collections;
import java.util.List;

public final class FaceDetection
{
	private FaceDetection()
	{
	}

	public static FaceDetector getClient(FaceDetectorOptions options)
	{
		return new FaceDetector()
		{
			private boolean mClosed;

			@Override
			public Task<List<Face>> process(InputImage image)
			{
				if (mClosed)
				{
					return Tasks.forException(new IllegalStateException("The detector is already closed."));
				}
				return Tasks.forResult(Collections.<Face>emptyList());
			}

			@Override
			public void close()
			{
				mClosed = true;
			}
		};
	}
}
