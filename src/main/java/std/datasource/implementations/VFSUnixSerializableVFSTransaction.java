/*
 * Exposes a local file tree as a data source transaction whose path-based read, delete, mkdir and
 * write each run under a root-directory lock and are recorded through a `TransactionManager`. For
 * every such call the code builds managers from `vfsUnix.mTransactionsRoots` and holds the monitor
 * of the lock directory object. It locks the root, pushes a transaction record, waits 200 ms and
 * performs the file operation. Only then does it release the lock and commit. Queries list files
 * directly without locks and wrap them as DTOs through `wrap` and `asDTO`. Any abstraction outside
 * the handled set yields `AbstractionNotAvailable`.
 */
package std.datasource.implementations;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import std.ExceptionalFunction;
import std.Function;
import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathTransactionRoot;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.abstractions.ds.DSPathWriteFSync;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;
import std.datasource.implementations.flt.FLTManager;
import std.datasource.implementations.flt.FileLockManager;
import std.datasource.implementations.flt.Transaction;
import std.datasource.implementations.flt.TransactionManager;

class VFSUnixSerializableVFSTransaction implements DataSourceTransaction {

	/**
	 * Supplies capabilities, the transaction roots used by the lock and transaction managers, and
	 * file adapters.
	 */
	private VFSUnix vfsUnix;

	public VFSUnixSerializableVFSTransaction (VFSUnix pVfsUnix) {
		vfsUnix = pVfsUnix;
	}


	/**
	 * Lists directly on disk with no lock; `listFiles` returns null for anything that is not a
	 * listable directory, which the branch below sorts into an error or an empty result.
	 */
	private <T> Result<T,DSErr> getLocalPathChildren (String pPath, Function<Result<T,DSErr>, Iterator<DTO>> pConsumer) {
		final File lFile = new File(pPath);
		File[] lChildren = lFile.listFiles();
		if (lChildren == null) {
			// a directory that cannot be listed is an error,
			// a missing or non directory resource has no children
			if (lFile.isDirectory()) {
				return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "cannot list children of "+lFile));
			}
			return    pConsumer.apply(wrap(DS.iteratorFrom(new ArrayList<>(0))));
		} else {
			// Copies the array in the order `listFiles` gave it, which `java.io.File` does not
			// guarantee to be sorted.
			ArrayList<File> lPathChildren = new ArrayList<>(lChildren.length);
			for (File lChild : lChildren) {
				lPathChildren.add(lChild);
			}
			return pConsumer.apply(wrap(DS.iteratorFrom(lPathChildren)));
		}
	}

	@Override
	public <T> Result<T, DSErr> getAbstraction (Class<T> pClass) {

		if (pClass == DSQuery.class) {
			return (Result) Result.ok(new DSQuery() {
				@Override
				public Result<Capabilities, DSErr> getCapabilities () {
					// all capabilities as root tx
					return Result.ok(vfsUnix.getCapabilities());
				}

				@Override
				public <T> Result<T, DSErr> withEntries (Query pQuery, Function<Result<T, DSErr>, Iterator<DTO>> pConsumer) {
					{
						Optional<QueryByFilterPathChildren.QueryByFilterPathChildrenAccess> lQuery = Queries.getMaster(QueryByFilterPathChildren.class).apply(pQuery);
						if (lQuery.isPresent()) {
							String lPath = lQuery.get().getParentPath().join(File.separator);
							return getLocalPathChildren(lPath, pConsumer);
						}
					}

					{
						Optional<QueryByFilterPath.QueryByFilterPathAccess> lQuery = Queries.getMaster(QueryByFilterPath.class).apply(pQuery);
						if (lQuery.isPresent()) {
							Path lPath = lQuery.get().getPath();
							// No existence check is made, so a missing file is still passed to the
							// consumer as one entry and is only touched when the DTO is built.
							File   lQueriedFile = new File(lPath.join(File.separator));
							ArrayList<File> lFiles = new ArrayList<>(1);
							lFiles.add(lQueriedFile);
							return pConsumer.apply(wrap(DS.iteratorFrom(lFiles)));
						}
					}

					{
						Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> lQuery = Queries.getMaster(QueryByFilterIdChildren.class).apply(pQuery);
						if (lQuery.isPresent()) {
							String lPath = lQuery.get().getParentId().join("/");
							return getLocalPathChildren(lPath, pConsumer);
						}
					}

					{
						Optional<QueryByFilterId.QueryByFilterIdAccess> lQuery = Queries.getMaster(QueryByFilterId.class).apply(pQuery);
						if (lQuery.isPresent()) {
							// The id is joined with "/" into a local path, again without checking
							// that it exists.
							Id lId = lQuery.get().getId();
							String lPath = lId.join("/");
							File lFile = new File(lPath);
							ArrayList<File>   lFiles           = new ArrayList<>(1);
							lFiles.add(lFile);
							return pConsumer.apply(wrap(DS.iteratorFrom(lFiles)));
						}
					}

					return Result.err(DSErr.invalidQuery(pQuery));
				}
			});

		} else if (pClass == DSPathTransactionRoot.class) {
			// A marker: no methods are overridden.
			return (Result) Result.ok(new DSPathTransactionRoot() {

			});
		} else if (pClass == DSPathRead.class) {
			return (Result) Result.ok(new DSPathRead() {
				@Override
				public <Res> Result<Res, DSErr> read (Path pAbstractPath, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> pInputStreamConsumer) {
					final File                            lFile    = new File(pAbstractPath.join(File.separator));
					// A `RootNotUniqueException` from the lock manager constructor becomes a
					// `ProtocolError` before any lock is taken.
					final TransactionManager              lManager = new TransactionManager(pAbstractPath, vfsUnix.mTransactionsRoots);
					final FileLockManager lLockManager;
					try {
						lLockManager = new FileLockManager(pAbstractPath, vfsUnix.mTransactionsRoots);
					} catch (FLTManager.RootNotUniqueException e) {
						return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, e));
					}
					// The monitor of the lock directory object is held through locking, reading,
					// releasing and committing.
					synchronized (lLockManager.getRootLockDir()) {
						Result lOpenRes = lLockManager.lockRootDir();
						if (lOpenRes.isOk()) {
							{
								// The read record is pushed before the 200 ms wait and the read
								// itself. The raw `Result` lets the read's result replace the lock
								// result in the same variable.
								lManager.pushTransaction(Transaction.read(lFile));
								Lang.sleep(200, TimeUnit.MILLISECONDS);
								lOpenRes = VFSUnix.read(lFile, pInputStreamConsumer);
							}
							try {
								// The lock is released before commit; an `IOException` from either
								// replaces even a successful read result with `ProtocolError`.
								lLockManager.releaseRootDir();
								lManager.commit();
							} catch (IOException pE) {
								lOpenRes = Result.err(new DSErr(DSErr.DSErrType.ProtocolError, pE));
							}
						} else {
							Result.err(lOpenRes);
						}
						// If locking failed, the lock's own error is what is returned, and no
						// transaction was pushed.
						return lOpenRes;
					}
				}
			});
		} else if (pClass == DSPathDelete.class) {
			return (Result) Result.ok(new DSPathDelete() {
				@Override
				public Result<None, DSErr> delete (Path pPath) {
					final File                            lFile    = new File(pPath.join(File.separator));
					final TransactionManager              lManager = new TransactionManager(pPath, vfsUnix.mTransactionsRoots);
					final FileLockManager lLockManager;
					try {
						lLockManager = new FileLockManager(pPath, vfsUnix.mTransactionsRoots);
					} catch (FLTManager.RootNotUniqueException e) {
						return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, e));
					}
					synchronized( lLockManager.getRootLockDir() ) {
						Result<None,DSErr> lOpenRes = lLockManager.lockRootDir();
						if (lOpenRes.isOk()) {
							{
								// Same sequence as read: push a delete record, wait, delete, then
								// release and commit.
								lManager.pushTransaction(Transaction.delete(lFile));
								Lang.sleep(200, TimeUnit.MILLISECONDS);
								lOpenRes = VFSUnix.delete(lFile);
							}
							try {
								lLockManager.releaseRootDir();
								lManager.commit();
							} catch (IOException pE) {
								// Release or commit failures turn into `ProtocolError`, replacing
								// the delete result.
								lOpenRes = Result.err(new DSErr(DSErr.DSErrType.ProtocolError, pE));
							}
						} else {
							Result.err(lOpenRes);
						}
						return lOpenRes;
					}
				}
			});
		} else if (pClass == DSPathMkDir.class) {
			return (Result) Result.ok(new DSPathMkDir() {
				@Override
				public Result<None, DSErr> createDirectory (Path pDirectory) {
					final File         lFile    = new File(pDirectory.join(File.separator));
					final TransactionManager   lManager = new TransactionManager(pDirectory, vfsUnix.mTransactionsRoots);
					final FileLockManager lLockManager;
					try {
						lLockManager = new FileLockManager(pDirectory, vfsUnix.mTransactionsRoots);
					} catch (FLTManager.RootNotUniqueException e) {
						return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, e));
					}
					synchronized( lLockManager.getRootLockDir() ) {
						Result<None,DSErr> lOpenRes = lLockManager.lockRootDir();
						if (lOpenRes.isOk()) {
							{
								// Records a create transaction for the directory before `mkdirs`
								// runs.
								lManager.pushTransaction(Transaction.create(lFile));
								Lang.sleep(200, TimeUnit.MILLISECONDS); // just expire some time
								lOpenRes = VFSUnix.mkdirs(lFile);
							}
							try {
								lLockManager.releaseRootDir();
								lManager.commit();
							} catch (IOException pE) {
								// Unlike read and delete, a release or commit failure here is
								// reported as `NotUnique`.
								lOpenRes = Result.err(new DSErr(DSErr.DSErrType.NotUnique, "error while closing "+lFile, pE));
							}
						} else {
							Result.err(lOpenRes);
						}
						return lOpenRes;
					}
				}
			});
		} else if (pClass == DSPathWrite.class || pClass == DSPathWriteFSync.class) {
			// One fsyncing implementation answers requests for both `DSPathWrite` and
			// `DSPathWriteFSync`, so plain writes are synced too.
			return (Result) Result.ok(new DSPathWriteFSync() {
				@Override
				public <Res> Result<Res, DSErr> write (Path pAbstractPath, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> pOutputStreamOperation) {
					final Result<Res, DSErr> lRes;
					final File         lFile    = new File(pAbstractPath.join(File.separator));
					final TransactionManager   lManager = new TransactionManager(pAbstractPath, vfsUnix.mTransactionsRoots);
					{
						final FileLockManager lLockManager;
						try {
							lLockManager = new FileLockManager(pAbstractPath, vfsUnix.mTransactionsRoots);
						} catch (FLTManager.RootNotUniqueException e) {
							return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, e));
						}
						synchronized (lLockManager.getRootLockDir()) {
							Result<None,DSErr> lOpenRes = lLockManager.lockRootDir();
							// On lock failure the lock error is returned at once; nothing is
							// created and no transaction is pushed.
							if (!lOpenRes.isOk()) {
								return (Result) lOpenRes;
							}
							try {
								{
									// The file is created up front; `createNewFile` returning
									// false gives `PermissionDenied`. Even this return passes
									// through the outer finally, so the lock is released and
									// commit is called.
									if (! lFile.exists()) {
										if (!lFile.createNewFile()) {
											return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied));
										}
									}
									FileOutputStream lPackageStream = new FileOutputStream(lFile);
									try {
										{
											// The write record is pushed only after the stream
											// opened, then the code waits 200 ms before running
											// the consumer.
											lManager.pushTransaction(Transaction.write(lFile));
											Lang.sleep(200, TimeUnit.MILLISECONDS);
											lRes = pOutputStreamOperation.apply(lPackageStream);
										}
										return lRes;
									} catch (FileNotFoundException e) {
										// Listed before the general `IOException` catch because it
										// is a subclass; only exceptions from the consumer reach
										// these two handlers.
										return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, e));
									} catch (IOException e) {
										return Result.err(DSErr.channelIoErr("the consumer failed to apply", e));
									} finally {
										try {
											// Flush and fsync run before close, and close runs
											// even if syncing throws.
											lPackageStream.flush();
											lPackageStream.getFD().sync();
										} finally {
											lPackageStream.close();
										}
									}
								}
							} catch (IOException e) {
								// Catches `IOException` from `createNewFile`, from opening the
								// stream, and from flush, sync or close, all reported as
								// `NotUnique` with this message.
								return Result.err(new DSErr(DSErr.DSErrType.NotUnique, "not a directory "+lFile, e));
							} finally {
								try {
									// If releasing throws, this return replaces any earlier result
									// and the commit below is skipped.
									lLockManager.releaseRootDir();
								} catch (IOException e) {
									return Result.err(new DSErr(DSErr.DSErrType.NotUnique, "error while closing "+lFile, e));
								}
								// Runs after a successful release on every other path, including
								// the early error returns inside the try.
								lManager.commit();
							}
						}
					}
				}
			});
		} else {
			// Anything other than the classes above is rejected.
			return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, pClass.toString()));
		}
	}

	/**
	 * Converts lazily on each `getCurrent`, and size hints and moves pass through. `revalidate`
	 * returns this same wrapper without asking the file iterator to revalidate.
	 */
	private Iterator<DTO> wrap (Iterator<File> pIt) {
		return new Iterator<DTO>() {
			@Override
			public Result<Long, DSErr> getSizeHint () {
				return pIt.getSizeHint();
			}

			@Override
			public Result<DTO, DSErr> getCurrent () {
				Result<File, DSErr> lCurrent = pIt.getCurrent();
				return asDTO(lCurrent);
			}

			@Override
			public Result<Long, DSErr> move (long pRel) {
				return pIt.move(pRel);
			}

			@Override
			public Result<Iterator<DTO>, DSErr> revalidate () {
				return Result.ok(this);
			}
		};
	}

	/**
	 * Errors pass through unchanged; ok files become `FileAdapter` DTOs with no change to the
	 * parent id.
	 */
	private Result<DTO, DSErr>                          asDTO (Result<File, DSErr> pFileRe) {
		return pFileRe.matchR(file -> {
			return Result.ok(new VFSUnix.FileAdapter(vfsUnix, file).getDTO());
		}, Result::err);
	}

}
