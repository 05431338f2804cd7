package com.brilaro.wiz;

/**
 * How fragmented a repository is: its pack files (one per stored entry) and the folders that
 * removed entries left empty. Compacting is recommended while such folders remain.
 */
public final class Fragmentation {

	private final int mPacks;
	private final int mEmptyFolders;

	Fragmentation(int packs, int emptyFolders) {
		mPacks = packs;
		mEmptyFolders = emptyFolders;
	}

	public int getPacks() {
		return mPacks;
	}

	public boolean isDefragmentationRecommended() {
		return mEmptyFolders > 0;
	}

	@Override
	public String toString() {
		return "Fragmentation{packs=" + mPacks + ", emptyFolders=" + mEmptyFolders + "}";
	}
}
