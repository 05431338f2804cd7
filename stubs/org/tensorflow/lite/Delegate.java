// Stands in for TensorFlow Lite's Delegate (org.tensorflow:tensorflow-lite; its native library
// is built for Android devices and does not load on the JVM).
package org.tensorflow.lite;

public interface Delegate
{
}
