/*
 * Exposes a local Unix file tree as a data source transaction that uses no locking: abstract paths
 * and ids are joined into `File` objects and handed straight to `VFSUnix` helpers.
 * `getAbstraction` picks an anonymous implementation by the exact requested class. Path-based
 * read, write and delete then notify every `mVfsUnix` callback. Query results are file lists
 * turned lazily into DTO iterators by `wrap` and `asDTO`. A fake-parent flag from
 * `mProviderLocalChildren` makes each entry's parent id the empty id of the source.
 */
package std.datasource.implementations;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdDelete;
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
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;

class VFSUnixNoneVFSTransaction implements DataSourceTransaction {

	/**
	 * Source of capabilities, callbacks, the root id and file adapters for every abstraction
	 * returned here.
	 */
	private VFSUnix                    mVfsUnix;
	/**
	 * Supplies child file lists and, through a one-element boolean array, a fake-parent flag for
	 * those children.
	 */
	private IProviderLocalChildren     mProviderLocalChildren;

	public VFSUnixNoneVFSTransaction (VFSUnix pVfsUnix, IProviderLocalChildren pProviderLocalChildren) {
		mVfsUnix = pVfsUnix;
		mProviderLocalChildren = pProviderLocalChildren;
	}


	/**
	 * Errors from the provider are returned as they are and the consumer is not called; otherwise
	 * the consumer gets a DTO iterator whose entries all carry the same fake-parent flag.
	 */
	private <T> Result<T,DSErr> getLocalPathChildren (String pPath, Function<Result<T,DSErr>, Iterator<DTO>> pConsumer) {
		// One-element array used as an out-parameter; left false, entries keep the parent id that
		// `FileAdapter` derives.
		boolean[] lFakeParent = {false};
		Result<List<File>, DSErr> lFilesRes = mProviderLocalChildren.getLocalPathChildren(pPath, lFakeParent);
		if (lFilesRes.hasErr()) {
			return Result.err(lFilesRes.getErr());
		} else {
			Iterator<File> lIt = DS.iteratorFrom(lFilesRes.get());
			return pConsumer.apply(wrap(lIt, lFakeParent[0]));
		}
	}

	@Override
	public <T> Result<T, DSErr> getAbstraction (Class<T> pClass) {

		// Matching compares `Class` objects by identity, so only these exact interfaces are
		// served; anything else reaches the `invalidAbstraction` error at the end.
		if (pClass == DSQuery.class) {
			return (Result) Result.ok(new DSQuery() {
				@Override
				public Result<Capabilities, DSErr> getCapabilities () {
					// all capabilities as root tx
					return Result.ok(mVfsUnix.getCapabilities());
				}

				@Override
				public <T> Result<T, DSErr> withEntries (Query pQuery, Function<Result<T, DSErr>, Iterator<DTO>> pConsumer) {
					{
						// The four query kinds are tried in this order and the first one whose
						// accessor matches decides the result.
						Optional<QueryByFilterPathChildren.QueryByFilterPathChildrenAccess> lQuery = Queries.getMaster(QueryByFilterPathChildren.class).apply(pQuery);
						if (lQuery.isPresent()) {
							// Path segments are joined with the platform separator, while id
							// queries below join with "/"; on Unix both give the same string.
							String lPath = lQuery.get().getParentPath().join(File.separator);
							return getLocalPathChildren(lPath, pConsumer);
						}
					}

					{
						Optional<QueryByFilterPath.QueryByFilterPathAccess> lQuery = Queries.getMaster(QueryByFilterPath.class).apply(pQuery);
						if (lQuery.isPresent()) {
							Path lPath = lQuery.get().getPath();
							File lQueriedFile = new File(lPath.join(File.separator));
							// A missing file is an error carrying its absolute path rather than an
							// empty result, and the consumer is not called.
							if (! lQueriedFile.exists()) {
								return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, lQueriedFile.getAbsolutePath()));
							} else {
								ArrayList<File> lFiles = new ArrayList<>(1);
								lFiles.add(lQueriedFile);
								// Single-entry iterator; a path query never sets the fake-parent
								// flag.
								return pConsumer.apply(wrap(DS.iteratorFrom(lFiles), false));
							}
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
							File lQueriedFile = new File(lQuery.get().getId().join("/"));

							if (! lQueriedFile.exists()) {
								return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, lQueriedFile.getAbsolutePath()));
							} else {
								ArrayList<File> lFiles = new ArrayList<>(1);
								lFiles.add(lQueriedFile);
								// The provider is asked about the queried file only to read the
								// flag; its list result is not used.
								boolean[] lFakeParent = {false};
								mProviderLocalChildren.getLocalPathChildren(lQueriedFile.getPath(), lFakeParent);
								return pConsumer.apply(wrap(DS.iteratorFrom(lFiles), lFakeParent[0]));
							}
						}
					}

					// Reached only when none of the four query kinds matched.
					return Result.err(DSErr.invalidQuery(pQuery));
				}
			});
		} else if (pClass == DSPathRead.class) {
			return (Result) Result.ok(new DSPathRead() {
				@Override
				public <Res> Result<Res, DSErr> read (Path pAbstractPath, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> pInputStreamConsumer) {
					File lRoot = new File(pAbstractPath.join(File.separator));
					try {
						return VFSUnix.read(lRoot, pInputStreamConsumer);
					} finally {
						for (VFSUnix.VFSUnixCallback lCallback : mVfsUnix.getCallbacks()) {
							lCallback.onAfterRead(pAbstractPath);
						}
					}
				}
			});
		} else if (pClass == DSPathDelete.class) {
			return (Result) Result.ok(new DSPathDelete() {
				@Override
				public Result<None, DSErr> delete (Path pPath) {
					File lRoot = new File(pPath.join(File.separator));

					try {
						return VFSUnix.delete(lRoot);
					} finally {
						for (VFSUnix.VFSUnixCallback lCallback : mVfsUnix.getCallbacks()) {
							lCallback.onAfterDelete(pPath);
						}
					}
				}
			});
		} else if (pClass == DSPathMkDir.class) {
			return (Result) Result.ok(new DSPathMkDir() {
				@Override
				public Result<None, DSErr> createDirectory (Path pDirectory) {
					final File lRoot = new File(pDirectory.join(File.separator));
					// Creating directories notifies no callbacks, unlike path read, write and
					// delete.
					return VFSUnix.mkdirs(lRoot);
				}
			});
		} else if (pClass == DSPathWrite.class) {
			return (Result) Result.ok(new DSPathWrite() {
				@Override
				public <Res> Result<Res, DSErr> write (Path pAbstractPath, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> pOutputStreamOperation) {
					File lRoot = new File(pAbstractPath.join(File.separator));

					try {
						return VFSUnix.write(lRoot, pOutputStreamOperation);
					} finally {
						for (VFSUnix.VFSUnixCallback lCallback : mVfsUnix.getCallbacks()) {
							lCallback.onAfterWrite(pAbstractPath);
						}
					}
				}
			});
		} else if (pClass == DSPathWriteFSync.class) {
			return (Result) Result.ok(new DSPathWriteFSync() {
				@Override
				public <Res> Result<Res, DSErr> write (Path pAbstractPath, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> pOutputStreamOperation) {
					File lFile = new File(pAbstractPath.join(File.separator));
					try {
						// Here this class opens the stream itself instead of using
						// `VFSUnix.write`, and it notifies no callbacks.
						FileOutputStream lPackageStream = new FileOutputStream(lFile);
						try {
							return pOutputStreamOperation.apply(lPackageStream);
						} catch (IOException e) {
							// Only an `IOException` thrown by the consumer lands here; the stream
							// is still flushed, synced and closed by the finally block.
							return Result.err(DSErr.channelIoErr("the consumer failed to apply", e, "local-fs", Path.fromFile(lFile)));
						} finally {
							try {
								// Flush then `getFD().sync()` force the data to the device before
								// closing; the nested finally still closes the stream if either
								// throws.
								lPackageStream.flush();
								lPackageStream.getFD().sync();
							} finally {
								lPackageStream.close();
							}
						}
					} catch (IOException e) {
						// Catches failures from opening the stream and from flush, sync or close;
						// an exception raised in the finally block replaces any result the
						// consumer had returned.
						return Result.err(DS.mapDSErr(e, "failed to write data: " + pAbstractPath, "local-fs", Path.fromFile(lFile)));
					}
				}
			});
		} else if (pClass == DSPathSubSet.class) {
			return (Result) Result.ok(new DSPathSubSet() {
				@Override
				public Result<DataSource, DSErr> subset (String pLabel, Path pPathRoot) {
					// The root path is turned into an id under this source's id, so the sub source
					// can address the same subtree by path and by id.
					Id lEquivalentId = pPathRoot.toId(mVfsUnix.getId());
					VFSSubId lDataSource = new VFSSubId(pLabel, mVfsUnix, lEquivalentId);
					VFSSubPath lVfsSubPath = new VFSSubPath(pLabel, lDataSource, pPathRoot);
					return Result.ok(lVfsSubPath);
				}
			});
		} else if (pClass == DSPathMove.class) {
			return (Result) Result.ok(new DSPathMove() {
				@Override
				public Result<None, DSErr> move (Path pSrc, Path pDst, CopyOption... pOptions) {
					// Both paths are mapped to local files and the copy options are passed on
					// unchanged.
					return VFSUnix.move(new File(pSrc.join(File.separator)), new File(pDst.join(File.separator)), pOptions);
				}
			});
		} else if (pClass == DSIdRead.class) {
			return (Result) Result.ok(new DSIdRead() {
				@Override
				public <Res> Result<Res, DSErr> read (Id pId, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> pInputStreamConsumer) {
					// Id-based operations notify no callbacks.
					return VFSUnix.read(new File(pId.join(File.separator)), pInputStreamConsumer);
				}
			});
		} else if (pClass == DSIdDelete.class) {
			return (Result) Result.ok(new DSIdDelete() {
				@Override
				public Result<None, DSErr> delete (Id pId) {
					return VFSUnix.delete(new File(pId.join(File.separator)));
				}
			});
		} else if (pClass == DSIdMkDir.class) {
			// No methods are overridden, so this instance relies only on what the interface
			// already provides.
			return (Result) Result.ok(new DSIdMkDir() {
			});
		} else if (pClass == DSIdWrite.class) {
			return (Result) Result.ok(new DSIdWrite() {
				@Override
				public <Res> Result<Res, DSErr> write (Id pAbstractPath, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> pOutputStreamOperation) {
					return VFSUnix.write(new File(pAbstractPath.join(File.separator)), pOutputStreamOperation);
				}
			});
		} else if (pClass == DSIdMirroredLocalFileSystem.class) {
			return (Result) Result.ok(new DSIdMirroredLocalFileSystem() {
				@Override
				public Result<File, DSErr> getLocalFile (Id pId) {
					// The file is built from the id without checking that it exists.
					return Result.ok(new File(pId.join(File.separator)));
				}
			});
		} else if (pClass == DSPathMirroredLocalFileSystem.class) {
			return (Result) Result.ok(new DSPathMirroredLocalFileSystem() {
			});
		}

		// Every class not matched above gets this error.
		return Result.err(DSErr.invalidAbstraction(pClass));
	}

	/**
	 * Converts lazily: each `getCurrent` builds a DTO, while size hints and moves pass straight
	 * through to the file iterator.
	 */
	private Iterator<DTO> wrap (Iterator<File> pIt, boolean pFakeParent) {
		return new Iterator<DTO>() {
			@Override
			public Result<Long, DSErr> getSizeHint () {
				return pIt.getSizeHint();
			}

			@Override
			public Result<DTO, DSErr> getCurrent () {
				Result<File, DSErr> lCurrent = pIt.getCurrent();
				return asDTO(lCurrent, pFakeParent);
			}

			@Override
			public Result<Long, DSErr> move (long pRel) {
				return pIt.move(pRel);
			}

			@Override
			public Result<Iterator<DTO>, DSErr> revalidate () {
				// A revalidated file iterator is wrapped again with the same flag; an error is
				// recast to the DTO type.
				Result<Iterator<File>, DSErr> lRes = pIt.revalidate();
				if (lRes.hasErr()) {
					return Result.castErr(lRes);
				} else {
					Iterator<File> lFileIt = lRes.get();
					return Result.ok(wrap(lFileIt, pFakeParent));
				}
			}
		};
	}

	/**
	 * An error in `pFileRe` passes through unchanged; an ok file becomes a DTO built by
	 * `FileAdapter`.
	 */
	private Result<DTO, DSErr>                          asDTO (Result<File, DSErr> pFileRe, boolean pFakeParent) {
		return pFileRe.matchR(file -> {
			DTO lAdapter;
			if (! pFakeParent) {
				lAdapter = new VFSUnix.FileAdapter(mVfsUnix, file).getDTO();
			} else {
				// With the fake-parent flag, the adapter's DTO is copied into a builder and its
				// `DTParentId` is replaced by the empty id of this source.
				DTOBuilder lBuilder = DTOBuilder.define(new VFSUnix.FileAdapter(mVfsUnix, file).getDTO());
				lBuilder.put(DTParentId.class, new DTParentId(Id.createEmpty(mVfsUnix.getId())));
				lAdapter = lBuilder.create();
			}
			return Result.ok(lAdapter);
		}, Result::err);
	}

}
