/*
 * Exposes the local file system as a data source whose ids and paths are absolute file paths under
 * one data source id. The constructor records the transaction roots and declares the queries,
 * isolation levels, abstractions and projections it offers. execute picks the transaction kind by
 * isolation level and transaction roots. The static read, write, delete, mkdirs and move helpers
 * map file and IO failures to DSErr types. FileAdapter builds the DTO of one local file.
 */
package std.datasource.implementations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdDelete;
import std.datasource.abstractions.ds.DSPathTransactionRoot;
import std.datasource.abstractions.ds.DSIdMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSIdMkDir;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.ds.DSPathMove;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathSubSet;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.abstractions.ds.DSPathWriteFSync;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;

/**
 * The data source over the device's file system: ids and paths are absolute file paths.
 */
public class VFSUnix implements DataSource {

	/**
	 * Package-visible copy of the constructor's roots. Whether it is empty decides what Best means
	 * in execute.
	 */
	final List<Path> mTransactionsRoots;
	private final String mId;
	/**
	 * Copy-on-write, so a loop over the callbacks works on a snapshot and is not disturbed by an
	 * addCallback during it.
	 */
	private final List<VFSUnixCallback> mCallbacks = new CopyOnWriteArrayList<>();
	private final Capabilities mCapabilities;

	/**
	 * Lists a local directory; a missing path or a plain file has no children.
	 */
	private final IProviderLocalChildren mProviderLocalChildren = (path, fakeParent) -> {
		// the root shows the device's shared storage, not the system's folders
		if (path.equals(File.separator)) {
			// The flag tells the caller to treat the listed storage directory as a child of the
			// root rather than of its real parent.
			fakeParent[0] = true;
			return Result.ok(new ArrayList<>(Arrays.asList(android.os.Environment.getExternalStorageDirectory())));
		}
		File dir = new File(path);
		File[] children = dir.listFiles();
		// listFiles returns null both for a path that cannot be listed and for one that is not a
		// directory. isDirectory tells the two apart.
		if (children == null) {
			// An existing directory that cannot be listed counts as a permission failure. A
			// missing path or a regular file falls through to an empty list.
			if (dir.isDirectory()) return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "cannot list children of " + dir));
			return Result.ok(new ArrayList<>(0));
		}
		// Wrapped in a new ArrayList so callers get a list they can change.
		return Result.ok(new ArrayList<>(Arrays.asList(children)));
	};

	public VFSUnix (String id, Path... transactionRoots) {
		mId = id;
		mTransactionsRoots = new ArrayList<>(Arrays.asList(transactionRoots));

		// What is declared here is what VFSSubId and VFSSubPath report too, because they return
		// these capabilities unchanged.
		Capabilities.CapabilitiesBuilder b = Capabilities.CapabilitiesBuilder.declare();
		b.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)));
		b.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)));
		b.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPath.class)));
		b.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPathChildren.class)));
		b.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.None));
		b.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.Default));
		b.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.Best));
		// Offered as optional, because execute can always hand out the serializable transaction
		// but its guarantees depend on the transaction roots.
		b.addIsolation(Capabilities.Cap.optional(IsolationLevel.Serializable, "only below a transaction root"));
		b.addAbstraction(Capabilities.Cap.<Class<?>>optional(DSPathTransactionRoot.class, "in a Serializable transaction"));
		for (Class<?> c : new Class<?>[]{DSPathRead.class, DSPathWrite.class, DSPathWriteFSync.class, DSPathDelete.class, DSPathMkDir.class, DSPathMove.class,
			DSPathSubSet.class, DSPathMirroredLocalFileSystem.class, DSIdRead.class, DSIdWrite.class, DSIdDelete.class, DSIdMkDir.class, DSIdMirroredLocalFileSystem.class}) {
			b.addAbstraction(Capabilities.Cap.<Class<?>>guaranteed(c));
		}
		for (Class<?> c : new Class<?>[]{DTId.class, DTParentId.class, DTPath.class, DTParentPath.class, DTDisplayName.class, DTLastMod.class,
			DTEntryType.class, DTRevision.class, DTLocalFile.class}) {
			// The raw cast is needed because the array loses the element types that guaranteed
			// expects.
			b.addProjection(Capabilities.Cap.guaranteed((Class) c));
		}
		// FileAdapter sets DTBlobSize and DTMimeType only for entries that are not directories,
		// which is why these two are optional.
		b.addProjection(Capabilities.Cap.optional((Class) DTBlobSize.class, "only for regular files"));
		b.addProjection(Capabilities.Cap.optional((Class) DTMimeType.class, "only for regular files"));
		mCapabilities = b.create();
	}

	@Override
	public String getId () {
		return mId;
	}

	/**
	 * None and Default act directly on the files. Serializable takes the lock and journal of a
	 * transaction root; so does Best where transaction roots are set.
	 */
	@Override
	public <T> Result<T, DSErr> execute (IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> closure) {
		// Best becomes Serializable only when roots exist. With no roots, for example new
		// VFSUnix("local"), Best goes to the None transaction.
		if (isolationLevel == IsolationLevel.Serializable || (isolationLevel == IsolationLevel.Best && !mTransactionsRoots.isEmpty()))
			return closure.apply(new VFSUnixSerializableVFSTransaction(this));
		// Only this transaction kind gets the children provider.
		return closure.apply(new VFSUnixNoneVFSTransaction(this, mProviderLocalChildren));
	}

	@Override
	public Capabilities getCapabilities () {
		return mCapabilities;
	}

	public List<VFSUnixCallback> getCallbacks () {
		return mCallbacks;
	}

	public void addCallback (VFSUnixCallback callback) {
		mCallbacks.add(callback);
	}

	static <T> Result<T, DSErr> read (File file, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> consumer) {
		InputStream in;
		try {
			in = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			// A file that exists but cannot be opened is reported as PermissionDenied; a missing
			// file as ResourceNotFound.
			DSErr err = new DSErr(file.exists() ? DSErr.DSErrType.PermissionDenied : DSErr.DSErrType.ResourceNotFound, file.getAbsolutePath(), e);
			return Result.err(err);
		}
		try {
			return consumer.apply(in);
		} catch (IOException e) {
			// Failures inside the consumer are reported against this file's path.
			return Result.err(DSErr.channelIoErr("the consumer failed to apply", e, "local-fs", Path.fromFile(file)));
		} finally {
			try {
				// The stream is closed only after the consumer returns, so the consumer must
				// finish with it before returning. A failure on close does not change the result.
				in.close();
			} catch (IOException ignored) {
				// nothing was written
			}
		}
	}

	/**
	 * Creates missing parent directories; the stream is closed before the result is returned.
	 */
	static <T> Result<T, DSErr> write (File file, ExceptionalFunction<Result<T, DSErr>, OutputStream, IOException> consumer) {
		File parent = file.getParentFile();
		// Missing parent directories are created first. If the parent still does not exist as a
		// directory, nothing is written.
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "cannot create " + parent));
		}
		// The stream is closed before the result goes back, and an IOException on close also turns
		// the result into an error.
		try (OutputStream out = new FileOutputStream(file)) {
			return consumer.apply(out);
		} catch (IOException e) {
			return Result.err(DS.mapDSErr(e, "failed to write data: " + file, "local-fs", Path.fromFile(file)));
		}
	}

	/**
	 * Deletes a file, or a directory with all its content.
	 */
	static Result<None, DSErr> delete (File file) {
		if (!file.exists()) return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, file.getAbsolutePath()));
		// A symbolic link is not listed, so only the link itself is deleted and its target's
		// content is left alone.
		File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
		if (children != null) {
			for (File child : children) {
				Result<None, DSErr> r = delete(child);
				// Stops at the first child that fails; children deleted before that stay deleted.
				if (r.hasErr()) return r;
			}
		}
		if (!file.delete()) return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "cannot delete " + file));
		return Result.none();
	}

	static Result<None, DSErr> mkdirs (File dir) {
		// Succeeds if the directory already exists as well as when it is newly made.
		if (dir.isDirectory() || dir.mkdirs()) return Result.none();
		// Something that is not a directory already occupies the path.
		if (dir.exists()) return Result.err(new DSErr(DSErr.DSErrType.NotUnique, "not a directory: " + dir));
		return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "cannot create " + dir));
	}

	static Result<None, DSErr> move (File src, File dst, CopyOption... options) {
		try {
			// Without ReplaceExisting, an existing target makes Files.move throw, and that error
			// is mapped through DS.mapDSErr.
			if (Arrays.asList(options).contains(CopyOption.ReplaceExisting)) {
				Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} else {
				Files.move(src.toPath(), dst.toPath());
			}
			return Result.none();
		} catch (IOException e) {
			return Result.err(DS.mapDSErr(e, "failed to move " + src + " to " + dst, "local-fs", Path.fromFile(src)));
		}
	}

	/**
	 * Told after each path based read, write and delete of a None transaction.
	 */
	public interface VFSUnixCallback {
		void onAfterRead (Path path);

		void onAfterWrite (Path path);

		void onAfterDelete (Path path);
	}

	/**
	 * The DTO of a local file.
	 */
	static class FileAdapter {
		private final VFSUnix mVfs;
		private final File mFile;

		FileAdapter (VFSUnix vfs, File file) {
			mVfs = vfs;
			mFile = file;
		}

		/**
		 * For a missing file, File gives lastModified 0 and length 0, so the DTO is built anyway,
		 * as a regular entry with revision "0-0".
		 */
		DTO getDTO () {
			Path path = Path.fromFile(mFile);
			boolean directory = mFile.isDirectory();
			long lastMod = mFile.lastModified();
			DTOBuilder b = DTOBuilder.define(mVfs.getId());
			b.put(DTId.class, new DTId(Id.create(mVfs.getId(), path)));
			b.put(DTPath.class, new DTPath(path));
			// The file system root has no parent path, so its DTO has neither parent field.
			if (path.getParent().isPresent()) {
				b.put(DTParentId.class, new DTParentId(Id.create(mVfs.getId(), path.getParent().get())));
				b.put(DTParentPath.class, new DTParentPath(path.getParent().get()));
			}
			b.put(DTDisplayName.class, new DTDisplayName(mFile.getName()));
			b.put(DTLastMod.class, new DTLastMod(lastMod));
			b.put(DTEntryType.class, new DTEntryType(directory ? DTEntryType.EntryType.Directory : DTEntryType.EntryType.Regular));
			b.put(DTLocalFile.class, new DTLocalFile(mFile));
			if (directory) {
				// A directory's revision is its modification time alone, so it changes only when
				// the file system updates that time.
				b.put(DTRevision.class, new DTRevision(Long.toString(lastMod)));
			} else {
				long size = mFile.length();
				b.put(DTBlobSize.class, new DTBlobSize(size));
				b.put(DTMimeType.class, new DTMimeType(DTMimeType.MimeType.guess(mFile.getName())));
				// A file's revision combines modification time and size; lastMod 5000 with size 42
				// gives "5000-42", so a change to either gives a new revision.
				b.put(DTRevision.class, new DTRevision(lastMod + "-" + size));
			}
			return b.create();
		}
	}
}
