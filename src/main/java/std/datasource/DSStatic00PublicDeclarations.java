package std.datasource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import std.BinaryFunction;
import std.Function;
import std.Optional;
import std.Result;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

/**
 * The declarations the DS operations share: iterators over lists, the blob search settings,
 * transactions and error mapping.
 */
public class DSStatic00PublicDeclarations {

	/**
	 * The error for a handle type no operation knows.
	 */
	public static <T> Result<T, DSErr> unsupportedInstance (Object handle) {
		return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, "unsupported handle: " + (handle == null ? "null" : handle.getClass().getName())));
	}

	/**
	 * Runs the closure in a transaction of the data source.
	 */
	public static <T> Result<T, DSErr> executeTransaction (DataSource dataSource, DataSource.IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> closure) {
		return dataSource.execute(isolationLevel, closure);
	}

	/**
	 * The capabilities as the data source's query abstraction tells.
	 */
	public static Result<Capabilities, DSErr> getCapabilities (DataSource dataSource) {
		return DS.executeTransaction(dataSource, DataSource.IsolationLevel.Default, t -> t.getAbstraction(DSQuery.class).flatMap(DSQuery::getCapabilities));
	}

	public static <T> Iterator<T> iteratorFrom (List<T> list) {
		return new ListIterator<>(list);
	}

	/**
	 * Maps an I/O failure of the data source to a DSErr that names the source and the path.
	 */
	public static DSErr mapDSErr (IOException e, String message, String dataSourceId, Path path) {
		DSErr err;
		if (e instanceof FileNotFoundException) {
			err = new DSErr(DSErr.DSErrType.ResourceNotFound, message, e);
		} else {
			err = DSErr.auto(e);
			if (err.getType() == DSErr.DSErrType.ChannelError) err = DSErr.channelIoErr(message, e);
		}
		err.setDataSourceId(dataSourceId);
		err.setPath(path);
		return err;
	}

	/**
	 * The name to show for the entry: its display name, else the last segment of its id or path.
	 * Null if it has none of these.
	 */
	public static String getReadableName (DTO dto) {
		Result<String, DSErr> name = dto.get(DTDisplayName.class);
		if (name.isOk()) return name.get();
		Result<Id, DSErr> id = dto.get(DTId.class);
		if (id.isOk() && !id.get().isEmpty()) return id.get().getLastSegment();
		Result<Path, DSErr> path = dto.get(DTPath.class);
		if (path.isOk() && path.get().getSegmentCount() > 0) return path.get().getName();
		return null;
	}

	/**
	 * A read-only data source over the given entries. It answers the id and the children
	 * queries through the entries' DTId and DTParentId.
	 */
	public static DataSource asDataSource (String id, List<DTO> dtos) {
		final List<DTO> entries = new ArrayList<>(dtos);
		final Capabilities caps = Capabilities.CapabilitiesBuilder.declare()
			.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
			.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
			.addProjection(Capabilities.Cap.guaranteed(DTId.class))
			.create();
		final DSQuery query = new DSQuery() {
			@Override
			public Result<Capabilities, DSErr> getCapabilities () {
				return Result.ok(caps);
			}

			@Override
			public <T> Result<T, DSErr> withEntries (Query query, Function<Result<T, DSErr>, Iterator<DTO>> consumer) {
				Optional<QueryByFilterId.QueryByFilterIdAccess> byId = Queries.getMaster(QueryByFilterId.class).apply(query);
				if (byId.isPresent()) {
					List<DTO> found = new ArrayList<>(1);
					for (DTO dto : entries) {
						if (byId.get().getId().equals(dto.get(DTId.class, null))) found.add(dto);
					}
					return consumer.apply(iteratorFrom(found));
				}
				Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> children = Queries.getMaster(QueryByFilterIdChildren.class).apply(query);
				if (children.isPresent()) {
					List<DTO> found = new ArrayList<>();
					for (DTO dto : entries) {
						if (children.get().getParentId().equals(dto.get(DTParentId.class, null))) found.add(dto);
					}
					return consumer.apply(iteratorFrom(found));
				}
				return Result.err(DSErr.invalidQuery(query));
			}
		};
		return new DataSource() {
			@Override
			public String getId () {
				return id;
			}

			@Override
			public <T> Result<T, DSErr> execute (IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> closure) {
				return closure.apply(new DataSourceTransaction() {
					@Override
					@SuppressWarnings("unchecked")
					public <A> Result<A, DSErr> getAbstraction (Class<A> abstraction) {
						if (abstraction == DSQuery.class) return Result.ok((A) query);
						return Result.err(DSErr.invalidAbstraction(abstraction));
					}
				});
			}

			@Override
			public Capabilities getCapabilities () {
				return caps;
			}
		};
	}

	/**
	 * An iterator over a fixed list.
	 */
	public static class ListIterator<T> implements Iterator<T> {
		protected final List<T> mList;
		// -1 is before the first entry, mList.size() after the last
		private int mPosition = -1;

		public ListIterator (List<T> list) {
			mList = list;
		}

		@Override
		public Result<Long, DSErr> getSizeHint () {
			return Result.ok((long) mList.size());
		}

		@Override
		public Result<T, DSErr> getCurrent () {
			if (mPosition < 0 || mPosition >= mList.size()) return Result.err(new DSErr(DSErr.DSErrType.NoData));
			return Result.ok(mList.get(mPosition));
		}

		/**
		 * Stops after the last or before the first entry; the count tells how many entries were
		 * passed onto, negative when moving back.
		 */
		@Override
		public Result<Long, DSErr> move (long rel) {
			if (rel >= 0) {
				long ahead = Math.max(0, mList.size() - 1 - mPosition);
				if (rel <= ahead) {
					mPosition += (int) rel;
					return Result.ok(rel);
				}
				mPosition = mList.size();
				return Result.ok(ahead);
			} else {
				long behind = Math.max(0, mPosition);
				if (-rel <= behind) {
					mPosition += (int) rel;
					return Result.ok(rel);
				}
				mPosition = -1;
				return Result.ok(-behind);
			}
		}

		@Override
		public Result<Iterator<T>, DSErr> revalidate () {
			return Result.ok(this);
		}
	}

	/**
	 * Settings of DS.locateBlobGeneric: the score of a found entry against a searched one (above
	 * zero is a match), how many matches per searched entry end the search, and how many sub
	 * directories may wait in the job queue.
	 */
	public static class BlobSearchConfig {
		public int MAX_RESULTS = 3;
		public int MAX_JOBS_IN_QUEUE = 16;
		public final BinaryFunction<Integer, DTO, DTO> scoreFunction;

		public BlobSearchConfig (BinaryFunction<Integer, DTO, DTO> scoreFunction) {
			this.scoreFunction = scoreFunction;
		}
	}
}
