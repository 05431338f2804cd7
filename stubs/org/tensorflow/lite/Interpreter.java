// Stands in for TensorFlow Lite's Interpreter (org.tensorflow:tensorflow-lite; its native library
// is built for Android devices and does not load on the JVM). No model runs here: each float[1][n]
// output receives the first input (a float tensor in a ByteBuffer) average-pooled into n bins and
// rescaled from -1..1 to 0..1.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Interpreter implements AutoCloseable
{
	private final ByteBuffer mModel;
	private final Options mOptions;
	private boolean mClosed;

	public Interpreter(ByteBuffer model, Options options)
	{
		mModel = model;
		mOptions = options;
	}

	public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs)
	{
		if (mClosed)
		{
			throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
		}
		FloatBuffer input = ((ByteBuffer) inputs[0]).duplicate().order(((ByteBuffer) inputs[0]).order()).rewind().asFloatBuffer();
		int total = input.limit();
		for (Object output : outputs.values())
		{
			float[] values = ((float[][]) output)[0];
			int bins = values.length;
			double[] sums = new double[bins];
			int[] counts = new int[bins];
			for (int i = 0; i < total; i++)
			{
				int bin = (int) ((long) i * bins / total);
				sums[bin] += input.get(i);
				counts[bin]++;
			}
			for (int b = 0; b < bins; b++)
			{
				double mean = counts[b] == 0 ? 0 : sums[b] / counts[b];
				values[b] = (float) Math.min(1, Math.max(0, (mean + 1) / 2));
			}
		}
	}

	@Override
	public void close()
	{
		mClosed = true;
	}

	public static class Options
	{
		private final List<Delegate> mDelegates = new ArrayList<>();

		public Options addDelegate(Delegate delegate)
		{
			mDelegates.add(delegate);
			return this;
		}

		public List<Delegate> getDelegates()
		{
			return mDelegates;
		}
	}
}
