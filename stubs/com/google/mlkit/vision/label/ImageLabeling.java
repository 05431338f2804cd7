// Stands in for ML Kit's ImageLabeling (com.google.mlkit image-labeling, not served here). The
// labeling model is not to be had, so the labeler finds no labels.
package com.google.mlkit.vision.label;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;

import java.util.Collections;
import java.util.List;

public final class ImageLabeling
{
	private ImageLabeling()
	{
	}

	public static ImageLabeler getClient(ImageLabelerOptions options)
	{
		return new ImageLabeler()
		{
			private boolean mClosed;

			@Override
			public Task<List<ImageLabel>> process(InputImage image)
			{
				if (mClosed)
				{
					return Tasks.forException(new IllegalStateException("The labeler is already closed."));
				}
				return Tasks.forResult(Collections.<ImageLabel>emptyList());
			}

			@Override
			public void close()
			{
				mClosed = true;
			}
		};
	}
}
