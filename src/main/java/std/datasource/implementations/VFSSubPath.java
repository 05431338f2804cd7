/*
 * Presents the part of another data source below one root path as a separate data source named by
 * a label. Each inner transaction is wrapped in a SubTransaction. For every path-based abstraction
 * it handles, incoming paths are prefixed with the root by toInner. Query results are mapped
 * through toOuter, which rewrites DTPath and DTParentPath relative to the root. Ids, and
 * abstractions other than the translated ones, pass through untouched. The entry mapping reuses
 * VFSSubId.map.
 */
package std.datasource.implementations;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.ds.DSPathMove;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathSubSet;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.abstractions.ds.DSPathWriteFSync;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;

/**
 * The paths of a data source below a root path, as a data source of its own: its paths are
 * relative to the root. Ids are left to the inner data source.
 */
public class VFSSubPath implements DataSource {

	private final String mLabel;
	/**
	 * The wrapped data source; any DataSource, not only a VFSUnix.
	 */
	private final DataSource mInner;
	/**
	 * Prefix added to each incoming path and removed from each returned path.
	 */
	private final Path mRoot;

	public VFSSubPath (String label, DataSource inner, Path root) {
		mLabel = label;
		mInner = inner;
		mRoot = root;
	}

	@Override
	public String getId () {
		return mLabel;
	}

	@Override
	public Capabilities getCapabilities () {
		// Capabilities come from the inner source, so they describe the inner source, not the sub
		// tree.
		return mInner.getCapabilities();
	}

	@Override
	public <T> Result<T, DSErr> execute (IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> closure) {
		// Wrapping each inner transaction means the closure sees root-relative paths only.
		return mInner.execute(isolationLevel, t -> closure.apply(new SubTransaction(t)));
	}

	Path toInner (Path path) {
		// The outer path is merged onto the root, so the outer path of the root itself maps to
		// mRoot.
		return Path.merge(mRoot, path);
	}

	/**
	 * The entry with its paths relative to the root.
	 */
	DTO toOuter (DTO dto) {
		// Unlike VFSSubId, the entry keeps the data source it was defined under, and its id fields
		// are copied without translation.
		DTOBuilder b = DTOBuilder.define(dto);
		Path path = dto.get(DTPath.class, null);
		// Only the path fields are rewritten; each is taken relative to mRoot, so the inner path
		// equal to mRoot becomes the outer top.
		if (path != null) b.put(DTPath.class, new DTPath(path.relativeTo(mRoot)));
		Path parent = dto.get(DTParentPath.class, null);
		// The parent path is translated as well, so the root entry's parent is made relative to
		// mRoot even though it lies above it.
		if (parent != null) b.put(DTParentPath.class, new DTParentPath(parent.relativeTo(mRoot)));
		return b.create();
	}

	/**
	 * Translates eight abstractions: the query, plus the path-based read, write, fsync write,
	 * delete, mkdir, move and subset. All other abstractions, including the id-based ones, come
	 * from the inner transaction untranslated.
	 */
	private class SubTransaction implements DataSourceTransaction {
		private final DataSourceTransaction mInner;

		SubTransaction (DataSourceTransaction inner) {
			mInner = inner;
		}

		@Override
		@SuppressWarnings("unchecked")
		public <A> Result<A, DSErr> getAbstraction (Class<A> abstraction) {
			if (abstraction == DSQuery.class) {
				return mInner.getAbstraction(DSQuery.class).map(inner -> (A) new DSQuery() {
					@Override
					public Result<Capabilities, DSErr> getCapabilities () {
						return inner.getCapabilities();
					}

					@Override
					public <T> Result<T, DSErr> withEntries (Query query, Function<Result<T, DSErr>, Iterator<DTO>> consumer) {
						// Queries that match neither path master below are passed on unchanged.
						Query innerQuery = query;
						Optional<QueryByFilterPath.QueryByFilterPathAccess> byPath = Queries.getMaster(QueryByFilterPath.class).apply(query);
						if (byPath.isPresent()) {
							// The rebuilt query keeps only the projection from the original and
							// takes the inner path.
							innerQuery = Queries.getMaster(QueryByFilterPath.class).create(query.getProjection(), toInner(byPath.get().getPath()));
						}
						Optional<QueryByFilterPathChildren.QueryByFilterPathChildrenAccess> children = Queries.getMaster(QueryByFilterPathChildren.class).apply(query);
						if (children.isPresent()) {
							// Checked after the by-path case, so it wins if a query matches both
							// masters.
							innerQuery = Queries.getMaster(QueryByFilterPathChildren.class).create(query.getProjection(), toInner(children.get().getParentPath()));
						}
						// Results are mapped lazily by VFSSubId.map, so each entry is rewritten as
						// it is read.
						return inner.withEntries(innerQuery, it -> consumer.apply(VFSSubId.map(it, VFSSubPath.this::toOuter)));
					}
				});
			} else if (abstraction == DSPathRead.class) {
				return mInner.getAbstraction(DSPathRead.class).map(inner -> (A) new DSPathRead() {
					@Override
					public <Res> Result<Res, DSErr> read (Path path, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer) {
						// The read, write, fsync write, delete and mkdir wrappers each translate
						// their single path argument and leave the consumer untouched.
						return inner.read(toInner(path), consumer);
					}
				});
			} else if (abstraction == DSPathWrite.class) {
				return mInner.getAbstraction(DSPathWrite.class).map(inner -> (A) new DSPathWrite() {
					@Override
					public <Res> Result<Res, DSErr> write (Path path, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> consumer) {
						return inner.write(toInner(path), consumer);
					}
				});
			} else if (abstraction == DSPathWriteFSync.class) {
				return mInner.getAbstraction(DSPathWriteFSync.class).map(inner -> (A) new DSPathWriteFSync() {
					@Override
					public <Res> Result<Res, DSErr> write (Path path, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> consumer) {
						return inner.write(toInner(path), consumer);
					}
				});
			} else if (abstraction == DSPathDelete.class) {
				return mInner.getAbstraction(DSPathDelete.class).map(inner -> (A) new DSPathDelete() {
					@Override
					public Result<None, DSErr> delete (Path path) {
						return inner.delete(toInner(path));
					}
				});
			} else if (abstraction == DSPathMkDir.class) {
				return mInner.getAbstraction(DSPathMkDir.class).map(inner -> (A) new DSPathMkDir() {
					@Override
					public Result<None, DSErr> createDirectory (Path directory) {
						return inner.createDirectory(toInner(directory));
					}
				});
			} else if (abstraction == DSPathMove.class) {
				return mInner.getAbstraction(DSPathMove.class).map(inner -> (A) new DSPathMove() {
					@Override
					public Result<None, DSErr> move (Path src, Path dst, CopyOption... options) {
						// Source and target are both translated, so a move stays inside the inner
						// source's paths under the root; the options pass through as given.
						return inner.move(toInner(src), toInner(dst), options);
					}
				});
			} else if (abstraction == DSPathSubSet.class) {
				return mInner.getAbstraction(DSPathSubSet.class).map(inner -> (A) new DSPathSubSet() {
					@Override
					public Result<DataSource, DSErr> subset (String label, Path root) {
						// A nested subset's root is merged onto this root, so the new subset ends
						// up rooted at mRoot plus root in the inner source.
						return inner.subset(label, toInner(root));
					}
				});
			}
			// Abstractions without a branch above reach the caller untranslated.
			return mInner.getAbstraction(abstraction);
		}
	}
}
