/*
 * Stores a version repository's packs and per-branch meta as files of a cloud project reached
 * through an ISession, and uses the project's lock as the repository lock. Reads find a file by
 * listing the project's files and matching its title, then stream it into the caller's output;
 * writes upload packs and replace meta files. mProject is replaced whenever locking or unlocking
 * returns a fresh project, so its lock id shows whether this repository holds the lock. A missing
 * meta on a just-created project reads as null rather than as an error.
 */
package de.brilaro.wiz;

import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.PullException;
import com.brilaro.wiz.exception.PushException;
import com.brilaro.wiz.remote.RemotePackRepository;
import com.brilaro.wiz.remote.WizPackFile;

import de.brilaro.cewe.cmp2.compat.ISession;
import de.brilaro.cewe.cmp2.projects.CMPNewProject;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.cmp2.projects.files.CMPFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import std.Result;
import std.concurrent.Progress;
import std.datasource.DSErr;

/**
 * A cloud project as the remote of a local project repository: the packs are the project's files
 * "pack.ID", the meta of a branch its file "commits.BRANCH.meta", and the project's lock is the
 * repository's lock.
 */
public class CMPRemotePackRepository implements RemotePackRepository {

	private static final String PACK_PREFIX = "pack.";
	private static final String FORMAT_PACK = "wiz-pack";
	private static final String FORMAT_META = "wiz-meta";

	private final ISession mSession;
	private final CMPNewProject.OpsOrderData mOpsOrderData;
	/**
	 * True only for a project made by createNew, where a missing meta file means an empty remote.
	 */
	private final boolean mNew;
	private CMPProject mProject;

	private CMPRemotePackRepository(ISession session, CMPProject project, CMPNewProject.OpsOrderData opsOrderData, boolean isNew) {
		mSession = session;
		mProject = project;
		mOpsOrderData = opsOrderData;
		mNew = isNew;
	}

	/**
	 * The remote of an existing cloud project; ResourceNotFound when it is gone.
	 */
	public static Result<CMPRemotePackRepository, DSErr> open(ISession session, String cmpProjectId, CMPNewProject.OpsOrderData opsOrderData) {
		return session.getProject(cmpProjectId).map(p -> new CMPRemotePackRepository(session, p, opsOrderData, false));
	}

	/**
	 * Creates the cloud project (the caller then holds its lock) as an empty remote.
	 */
	public static Result<CMPRemotePackRepository, DSErr> createNew(ISession session, String title, int keyaccount, int shippingGroup, int articleId, String orderTxtType, String productType, String clientMetaInfo, CMPNewProject.OpsOrderData opsOrderData) {
		CMPNewProject project = new CMPNewProject(title, keyaccount, shippingGroup, articleId, orderTxtType, productType, clientMetaInfo);
		project.setOpsOrderData(opsOrderData);
		return session.createProject(project).map(p -> new CMPRemotePackRepository(session, p, opsOrderData, true));
	}

	/**
	 * The cloud project; it carries the lock while this repository holds it.
	 */
	public CMPProject getProject() {
		return mProject;
	}

	private String orderId() {
		// Passed with every upload and replace; null when no order data was given.
		return mOpsOrderData == null ? null : mOpsOrderData.orderId;
	}

	private static String metaTitle(String branch) {
		return "commits." + branch + ".meta";
	}

	/**
	 * Lists all of the project's files on each call; when several files share the title the last
	 * one listed wins, and no match gives null.
	 */
	private CMPFile findFile(String title) throws IOException {
		Result<List<CMPFile>, DSErr> files = mSession.getFiles(mProject);
		if (files.hasErr()) {
			throw new IOException("cannot list the files of " + mProject.getId(), files.getErr().asException());
		}
		CMPFile found = null;
		for (CMPFile f : files.get()) {
			if (f.getTitle().equals(title)) {
				found = f;
			}
		}
		return found;
	}

	private void read(CMPFile file, OutputStream out) throws IOException {
		// The session hands the file's content to this callback, which copies it in 64 KiB chunks;
		// the byte count it returns is not used, and only an error, turned into an IOException,
		// reaches the caller.
		Result<Long, DSErr> r = mSession.readFile(mProject, file.getId(), in -> {
			long n = 0;
			byte[] buf = new byte[64 * 1024];
			int c;
			while ((c = in.read(buf)) > 0) {
				out.write(buf, 0, c);
				n += c;
			}
			return Result.ok(n);
		});
		if (r.hasErr()) {
			throw new IOException("cannot read " + file.getTitle(), r.getErr().asException());
		}
	}

	@Override
	public byte[] readMeta(String branch) throws PullException {
		try {
			CMPFile meta = findFile(metaTitle(branch));
			if (meta == null) {
				// A just-created project has no meta yet, so null tells the caller the branch is
				// empty; for an opened project the file must exist.
				if (mNew) {
					return null;
				}
				throw new PullException("CMPErr[ObjectNotFound]: 'no file with name " + metaTitle(branch) + " was found'");
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			read(meta, out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new PullException("cannot read the meta of " + mProject.getId(), e);
		}
	}

	@Override
	public void writeMeta(String branch, byte[] meta) throws PushException {
		// Sent through session.replace under the branch's meta title as JSON, format wiz-meta
		// version 1, writing the whole array with its length.
		Result<CMPFile, DSErr> r = mSession.replace(mProject, metaTitle(branch), FORMAT_META, "1", "application/json", out -> out.write(meta), meta.length, orderId());
		if (r.hasErr()) {
			throw new PushException("cannot write the meta of " + mProject.getId(), r.getErr().asException());
		}
	}

	@Override
	public void uploadPack(WizPackFile pack, File file, Progress<Float> progress) throws PushException {
		long size = file.length();
		Result<CMPFile, DSErr> r = mSession.upload(mProject, PACK_PREFIX + pack.getId(), FORMAT_PACK, "1", "application/octet-stream", out -> {
			try (InputStream in = new FileInputStream(file)) {
				byte[] buf = new byte[64 * 1024];
				long done = 0;
				int n;
				while ((n = in.read(buf)) > 0) {
					// Checked before each chunk; an interruption throws an IOException from inside
					// the writer.
					if (progress.isInterrupted()) {
						throw new IOException("upload of " + file + " interrupted");
					}
					out.write(buf, 0, n);
					done += n;
					// Progress is the fraction of file.length() written so far: 65536 of 196608
					// bytes publishes 0.333. The size == 0 branch avoids a division by zero.
					progress.publishProgress(size == 0 ? 1f : (float) done / size);
				}
			}
		}, size, orderId());
		if (r.hasErr()) {
			throw new PushException("cannot upload " + pack, r.getErr().asException());
		}
	}

	@Override
	public void downloadPack(WizPackFile pack, File target) throws PullException {
		try {
			CMPFile f = findFile(PACK_PREFIX + pack.getId());
			if (f == null) {
				throw new PullException("CMPErr[ObjectNotFound]: 'no file with name " + PACK_PREFIX + pack.getId() + " was found'");
			}
			// FileOutputStream creates or truncates the target, and it is closed even when reading
			// fails, which leaves a partial file.
			try (OutputStream out = new FileOutputStream(target)) {
				read(f, out);
			}
		} catch (IOException e) {
			throw new PullException("cannot download " + pack, e);
		}
	}

	@Override
	public void lock(boolean force) throws LockException {
		Result<CMPProject, DSErr> r = force ? mSession.forceLock(mProject) : mSession.lock(mProject);
		// Retries once with forceLock; if that still answers ResourceLocked, the next check
		// reports another device.
		if (r.isErr(DSErr.DSErrType.ResourceLocked) && mProject.getLockId() != null) {
			// the lock this repository was handed with the project
			r = mSession.forceLock(mProject);
		}
		if (r.isErr(DSErr.DSErrType.ResourceLocked)) {
			throw new LockException("the cloud project " + mProject.getId() + " is locked by another device");
		}
		if (r.hasErr()) {
			throw new LockException("cannot lock the cloud project " + mProject.getId() + ": " + r.getErr());
		}
		// The returned project carries the lock id that unlock and checkLock test later.
		mProject = r.get();
	}

	@Override
	public void unlock() {
		if (mProject.getLockId() == null) {
			return;
		}
		// A failed delete is only logged; the reload clears the lock id only if getProject
		// succeeds, otherwise mProject keeps its old id.
		mSession.deleteLock(mProject).logErr();
		mSession.getProject(mProject.getId()).onOk(p -> mProject = p);
	}

	@Override
	public void checkLock(boolean force) throws LockException {
		Result<CMPProject, DSErr> r = mSession.getProject(mProject.getId());
		// Throws only when the cloud copy is locked, this repository holds no lock id and force is
		// false; a failed getProject passes silently.
		if (r.isOk() && r.get().isLocked() && mProject.getLockId() == null && !force) {
			throw new LockException("the cloud project " + mProject.getId() + " is locked by another device");
		}
	}
}
