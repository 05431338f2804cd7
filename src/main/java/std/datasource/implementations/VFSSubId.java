/*
 * Presents the part of a VFSUnix below one root id as a separate data source named by a label.
 * Each transaction of the VFSUnix is wrapped in a SubTransaction. That wrapper maps incoming ids
 * to the VFSUnix with toInner, and maps returned entries and ids back to the label with toOuter.
 * Queries by id and by parent id are rebuilt with inner ids before they run. Their result
 * iterators are wrapped by map, so every entry comes out with outer ids. Capabilities and
 * isolation behaviour come straight from the VFSUnix.
 */
package std.datasource.implementations;

import java.io.File;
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
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdDelete;
import std.datasource.abstractions.ds.DSIdMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

/**
 * The sub tree of a VFSUnix below a root id, as a data source of its own: its ids are relative to
 * the root and carry the label as data source id.
 */
public class VFSSubId implements DataSource {

	/**
	 * Returned as this data source's id and used as the data source id of every outer id and
	 * entry.
	 */
	private final String mLabel;
	private final VFSUnix mVfsUnix;
	/**
	 * Inner id of the sub tree's top; its path is the prefix that toInner adds and toOuter
	 * removes.
	 */
	private final Id mRoot;

	public VFSSubId (String label, VFSUnix vfsUnix, Id root) {
		mLabel = label;
		mVfsUnix = vfsUnix;
		mRoot = root;
	}

	@Override
	public String getId () {
		return mLabel;
	}

	@Override
	public Capabilities getCapabilities () {
		return mVfsUnix.getCapabilities();
	}

	@Override
	public <T> Result<T, DSErr> execute (IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> closure) {
		// Each inner transaction is wrapped, so the closure sees only translated abstractions.
		return mVfsUnix.execute(isolationLevel, t -> closure.apply(new SubTransaction(t)));
	}

	Id toInner (Id id) {
		// Builds an id of the VFSUnix whose path is the root's path merged with the outer id's
		// path; for example, the outer id of the top maps back onto the root's path.
		return Id.create(mVfsUnix.getId(), Path.merge(mRoot.toPath(), id.toPath()));
	}

	Id toOuter (Id id) {
		// Inverse of toInner: the id taken relative to mRoot under the label.
		return id.relativeTo(mLabel, mRoot);
	}

	/**
	 * The entry with its ids in the label's terms, as an entry of this data source.
	 */
	DTO toOuter (DTO dto) {
		// Copies every field first, then replaces the id fields. The new DTO is defined under the
		// label, so the entry belongs to this data source.
		DTOBuilder b = DTOBuilder.define(mLabel).putAll(dto);
		Id id = dto.get(DTId.class, null);
		if (id != null) b.put(DTId.class, new DTId(toOuter(id)));
		Id parent = dto.get(DTParentId.class, null);
		// the root's parent lies outside the sub tree
		if (parent != null && id != null && !id.equals(mRoot)) {
			// Entries below the top get their parent translated the same way as their own id.
			b.put(DTParentId.class, new DTParentId(toOuter(parent)));
		} else if (parent != null) {
			// Reached for the root entry itself, or for an entry that has a parent but no id. The
			// parent becomes an empty id of the label, because the real parent is outside the sub
			// tree.
			b.put(DTParentId.class, new DTParentId(Id.createEmpty(mLabel)));
		}
		return b.create();
	}

	/**
	 * Wraps an iterator so each current entry passes through the mapping when it is read.
	 * Position, moves and the size hint are those of the wrapped iterator.
	 */
	static Iterator<DTO> map (Iterator<DTO> it, Function<DTO, DTO> mapping) {
		return new Iterator<DTO>() {
			@Override
			public Result<Long, DSErr> getSizeHint () {
				return it.getSizeHint();
			}

			@Override
			public Result<DTO, DSErr> getCurrent () {
				return it.getCurrent().map(mapping);
			}

			@Override
			public Result<Long, DSErr> move (long rel) {
				return it.move(rel);
			}

			@Override
			public Result<Iterator<DTO>, DSErr> revalidate () {
				// The revalidated iterator is wrapped again, so the mapping survives revalidation.
				return it.revalidate().map(r -> map(r, mapping));
			}
		};
	}

	/**
	 * Translates five abstractions: the query and the id-based read, write, delete and local-file
	 * lookup. Any other requested abstraction, including the path-based ones and DSIdMkDir, is
	 * returned as the inner transaction gives it, without id translation.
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
				// The capabilities reported by this wrapper are those of the inner query
				// abstraction.
				return mInner.getAbstraction(DSQuery.class).map(inner -> (A) new DSQuery() {
					@Override
					public Result<Capabilities, DSErr> getCapabilities () {
						return inner.getCapabilities();
					}

					@Override
					public <T> Result<T, DSErr> withEntries (Query query, Function<Result<T, DSErr>, Iterator<DTO>> consumer) {
						// A query that matches neither master below goes to the VFSUnix unchanged.
						Query innerQuery = query;
						Optional<QueryByFilterId.QueryByFilterIdAccess> byId = Queries.getMaster(QueryByFilterId.class).apply(query);
						if (byId.isPresent()) {
							// The by-id query is rebuilt around the inner id, keeping the caller's
							// projection but none of the other parts of the original query.
							innerQuery = Queries.getMaster(QueryByFilterId.class).create(query.getProjection(), toInner(byId.get().getId()));
						}
						Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> children = Queries.getMaster(QueryByFilterIdChildren.class).apply(query);
						if (children.isPresent()) {
							// Checked after the by-id case, so a query that both masters accept
							// ends up as the children query.
							innerQuery = Queries.getMaster(QueryByFilterIdChildren.class).create(query.getProjection(), toInner(children.get().getParentId()));
						}
						// Every entry the consumer sees has passed through toOuter, so its ids
						// carry the label.
						return inner.withEntries(innerQuery, it -> consumer.apply(map(it, VFSSubId.this::toOuter)));
					}
				});
			} else if (abstraction == DSIdRead.class) {
				return mInner.getAbstraction(DSIdRead.class).map(inner -> (A) new DSIdRead() {
					@Override
					public <Res> Result<Res, DSErr> read (Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer) {
						// The consumer receives the stream of the file at the inner id. The read,
						// write, delete and local-file wrappers all translate only the id
						// argument.
						return inner.read(toInner(id), consumer);
					}
				});
			} else if (abstraction == DSIdWrite.class) {
				return mInner.getAbstraction(DSIdWrite.class).map(inner -> (A) new DSIdWrite() {
					@Override
					public <Res> Result<Res, DSErr> write (Id id, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> consumer) {
						return inner.write(toInner(id), consumer);
					}
				});
			} else if (abstraction == DSIdDelete.class) {
				return mInner.getAbstraction(DSIdDelete.class).map(inner -> (A) new DSIdDelete() {
					@Override
					public Result<None, DSErr> delete (Id id) {
						return inner.delete(toInner(id));
					}
				});
			} else if (abstraction == DSIdMirroredLocalFileSystem.class) {
				return mInner.getAbstraction(DSIdMirroredLocalFileSystem.class).map(inner -> (A) new DSIdMirroredLocalFileSystem() {
					@Override
					public Result<File, DSErr> getLocalFile (Id id) {
						return inner.getLocalFile(toInner(id));
					}
				});
			}
			// Covers abstractions other than the five above; these are not translated.
			return mInner.getAbstraction(abstraction);
		}
	}
}
