package com.brilaro.wiz.remote;

import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.PullException;
import com.brilaro.wiz.exception.PushException;

import java.io.File;

import std.concurrent.Progress;

/**
 * Where a repository is pushed to and pulled from: it keeps the packs and the meta of each
 * branch, and a lock that one writer holds at a time.
 */
public interface RemotePackRepository {

	/**
	 * The branch's meta, null for a remote repository that was just created and has none yet.
	 */
	byte[] readMeta(String branch) throws PullException;

	void writeMeta(String branch, byte[] meta) throws PushException;

	void uploadPack(WizPackFile pack, File file, Progress<Float> progress) throws PushException;

	void downloadPack(WizPackFile pack, File target) throws PullException;

	/**
	 * Takes the lock for writing; a lock held by someone else is refused unless force takes it
	 * over.
	 */
	void lock(boolean force) throws LockException;

	void unlock();

	/**
	 * Refuses (unless force) while someone else holds the lock.
	 */
	void checkLock(boolean force) throws LockException;
}
