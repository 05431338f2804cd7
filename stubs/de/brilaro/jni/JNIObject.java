// Stands in for the maker's JNI base class, which ties a Java object to its native peer. The peers
// of the stand-ins are JVM objects, kept here.
package de.brilaro.jni;

public class JNIObject {
	private volatile Object mPeer;

	public final Object getPeer() {
		return mPeer;
	}

	public final void setPeer(Object peer) {
		mPeer = peer;
	}
}
