package com.brilaro.wiz.root;

/**
 * A branch and the commit it points at.
 */
public final class Head {

	private final String mName;
	private final String mCommit;

	public Head(String name, String commit) {
		mName = name;
		mCommit = commit;
	}

	public String getName() {
		return mName;
	}

	public String getCommit() {
		return mCommit;
	}

	@Override
	public String toString() {
		return mName + "@" + mCommit;
	}
}
