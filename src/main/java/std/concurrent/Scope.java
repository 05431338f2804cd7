package std.concurrent;

/**
 * The lifetime of an owner, from Scopes.enter until Scopes.leave.
 */
public final class Scope {
	private final Object mOwner;
	private volatile boolean mLeft;

	Scope(Object owner) {
		mOwner = owner;
	}

	public boolean isLeft() {
		return mLeft;
	}

	void leave() {
		mLeft = true;
	}

	@Override
	public String toString() {
		return "Scope of " + mOwner + (mLeft ? " (left)" : "");
	}
}
