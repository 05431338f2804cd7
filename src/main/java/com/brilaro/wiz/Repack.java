package com.brilaro.wiz;

import com.brilaro.wiz.remote.WizPackFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * How a repository is repacked: the blobs of its heads go into one new pack, except those that
 * the kept packs (remote ones, or local ones too large to repack) hold already. Local packs that
 * are not kept are dropped.
 */
public final class Repack {

	private final List<WizPackFile> mKeep;

	private Repack(List<WizPackFile> keep) {
		mKeep = Collections.unmodifiableList(new ArrayList<>(keep));
	}

	/**
	 * Everything into one pack.
	 */
	public static Repack toSingleFile() {
		return new Repack(new ArrayList<>());
	}

	public static Repack toSingleFile(List<WizPackFile> keep) {
		return new Repack(keep);
	}

	public List<WizPackFile> getKeep() {
		return mKeep;
	}
}
