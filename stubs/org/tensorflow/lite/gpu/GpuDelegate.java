// Stands in for TensorFlow Lite's GpuDelegate (org.tensorflow:tensorflow-lite-gpu, native for
// Android devices): holds its options; the stand-in Interpreter runs without it.
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

import java.io.Closeable;

public class GpuDelegate implements Delegate, Closeable
{
	private final Options mOptions;

	public GpuDelegate(Options options)
	{
		mOptions = options;
	}

	@Override
	public void close()
	{
	}

	public static class Options
	{
		private boolean mPrecisionLossAllowed;
		private boolean mQuantizedModelsAllowed = true;
		private int mInferencePreference;

		public Options setPrecisionLossAllowed(boolean allowed)
		{
			mPrecisionLossAllowed = allowed;
			return this;
		}

		public Options setQuantizedModelsAllowed(boolean allowed)
		{
			mQuantizedModelsAllowed = allowed;
			return this;
		}

		public Options setInferencePreference(int preference)
		{
			mInferencePreference = preference;
			return this;
		}
	}
}
