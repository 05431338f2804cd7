// Stands in for TensorFlow Lite's GPU CompatibilityList (org.tensorflow:tensorflow-lite-gpu, native
// for Android devices). There is no GPU delegate here, so no device is supported.
package org.tensorflow.lite.gpu;

import java.io.Closeable;

public class CompatibilityList implements Closeable
{
	public boolean isDelegateSupportedOnThisDevice()
	{
		return false;
	}

	@Override
	public void close()
	{
	}
}
