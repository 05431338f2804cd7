package com.brilaro.wiz.remote;

import java.util.Collections;
import java.util.List;

/**
 * A pack: one file holding blobs, named by their hashes. Packs are the unit a repository is
 * transferred in; a pack is known by its id (the same locally and remotely).
 */
public final class WizPackFile {

	private final String mId;
	private final long mSize;
	private final List<String> mBlobs;

	public WizPackFile(String id, long size, List<String> blobs) {
		mId = id;
		mSize = size;
		mBlobs = Collections.unmodifiableList(blobs);
	}

	public String getId() {
		return mId;
	}

	/**
	 * The size of the pack file in bytes.
	 */
	public long getSize() {
		return mSize;
	}

	/**
	 * The hashes of the blobs in the pack.
	 */
	public List<String> getBlobs() {
		return mBlobs;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof WizPackFile && ((WizPackFile) o).mId.equals(mId);
	}

	@Override
	public int hashCode() {
		return mId.hashCode();
	}

	@Override
	public String toString() {
		return "pack " + mId + " (" + mSize + " bytes, " + mBlobs.size() + " blobs)";
	}
}
