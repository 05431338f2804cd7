package com.brilaro.wiz.remote;

import com.brilaro.wiz.root.Commit;

import java.util.List;

/**
 * How a local branch stands against the remote repository: the local head (null if the branch is
 * empty), the remote's meta (null if it has none yet), the packs on each side, and the packs a
 * push would upload and a pull would download.
 */
public final class RemoteStatus {

	private final String mBranch;
	private final Commit mLocalHead;
	private final List<WizPackFile> mPacksLocal;
	private final WizMeta mRemoteWizMeta;
	private final List<WizPackFile> mPacksRemote;
	private final List<WizPackFile> mPacksToPush;
	private final List<WizPackFile> mPacksToPull;

	public RemoteStatus(String branch, Commit localHead, List<WizPackFile> packsLocal, WizMeta remoteWizMeta, List<WizPackFile> packsRemote, List<WizPackFile> packsToPush, List<WizPackFile> packsToPull) {
		mBranch = branch;
		mLocalHead = localHead;
		mPacksLocal = packsLocal;
		mRemoteWizMeta = remoteWizMeta;
		mPacksRemote = packsRemote;
		mPacksToPush = packsToPush;
		mPacksToPull = packsToPull;
	}

	public String getBranch() {
		return mBranch;
	}

	public Commit getLocalHead() {
		return mLocalHead;
	}

	public List<WizPackFile> getPacksLocal() {
		return mPacksLocal;
	}

	public WizMeta getRemoteWizMeta() {
		return mRemoteWizMeta;
	}

	public List<WizPackFile> getPacksRemote() {
		return mPacksRemote;
	}

	public List<WizPackFile> getPacksToPush() {
		return mPacksToPush;
	}

	public List<WizPackFile> getPacksToPull() {
		return mPacksToPull;
	}

	/**
	 * True while the remote head of the branch is not the local head.
	 */
	public boolean isDifferent() {
		String remote = mRemoteWizMeta == null || mRemoteWizMeta.getHead(mBranch) == null ? null : mRemoteWizMeta.getHead(mBranch).getCommit();
		String local = mLocalHead == null ? null : mLocalHead.getHash();
		return remote == null ? local != null : !remote.equals(local);
	}

	@Override
	public String toString() {
		return "RemoteStatus{" + mBranch + ", local=" + mLocalHead + ", toPush=" + mPacksToPush + ", toPull=" + mPacksToPull + "}";
	}
}
