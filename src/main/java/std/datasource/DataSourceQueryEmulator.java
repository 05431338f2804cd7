package std.datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import std.Predicate;
import std.Result;
import std.concurrent.Progress;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.QueryMaster;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPathChildren;

/**
 * Answers a children query that the data source does not know (e.g. one with a mime type filter
 * or a sorting) from the plain children query it knows: the other filter terms, the sorting and
 * the limit are applied here.
 */
public class DataSourceQueryEmulator {

	private final DataSource mDataSource;
	private final DSQuery.Query mQuery;

	public DataSourceQueryEmulator (DataSource dataSource, DSQuery.Query query) {
		mDataSource = dataSource;
		mQuery = query;
	}

	/**
	 * True if the data source does not declare a query kind that accepts the query.
	 */
	public boolean isQueryEmulated () {
		for (Capabilities.Cap<? extends QueryMaster> cap : mDataSource.getCapabilities().getQueries()) {
			if (cap.get().accepts(mQuery)) return false;
		}
		return true;
	}

	/**
	 * All entries of the query. Progress is told after each entry read from the data source
	 * and checked for interruption; extraFilter (may be null) drops further entries.
	 */
	public Result<List<DTO>, DSErr> queryEntireList (Progress<AsyncIterator.DataSourceQueryEmulationEvent> progress, Predicate<DTO> extraFilter) {
		Object parentId = mQuery.getFilter().getValue(DTParentId.class);
		Object parentPath = mQuery.getFilter().getValue(DTParentPath.class);
		DSQuery.Query base;
		if (parentId instanceof Id) {
			base = Queries.getMaster(QueryByFilterIdChildren.class).create(mQuery.getProjection(), (Id) parentId);
		} else if (parentPath instanceof Path) {
			base = Queries.getMaster(QueryByFilterPathChildren.class).create(mQuery.getProjection(), (Path) parentPath);
		} else {
			return Result.err(DSErr.invalidQuery(mQuery));
		}
		Result<List<DTO>, DSErr> all = DS.query(mDataSource, base, it -> {
			List<DTO> found = new ArrayList<>();
			long read = 0;
			while (true) {
				Result<Long, DSErr> moved = it.move(1L);
				if (moved.hasErr()) return Result.castErr(moved);
				if (moved.get() <= 0L) return Result.ok(found);
				Result<DTO, DSErr> current = it.getCurrent();
				if (current.hasErr()) return Result.castErr(current);
				read++;
				if (matches(current.get()) && (extraFilter == null || extraFilter.apply(current.get()))) found.add(current.get());
				if (progress != null) {
					progress.publishProgress(new AsyncIterator.DataSourceQueryEmulationEvent(read, found.size()));
					if (progress.isInterrupted()) return Result.err(DSErr.auto(new InterruptedException()));
				}
			}
		});
		if (all.hasErr()) return all;
		List<DTO> list = all.get();
		if (!mQuery.getSorting().getTerms().isEmpty()) Collections.sort(list, comparator(mQuery.getSorting()));
		if (mQuery.getLimit() >= 0 && list.size() > mQuery.getLimit()) list = new ArrayList<>(list.subList(0, (int) mQuery.getLimit()));
		return Result.ok(list);
	}

	/**
	 * The filter evaluated left to right on the entry's values; an entry without the field does
	 * not match a term on it, but a folder passes a mime type term (so it can be opened).
	 */
	boolean matches (DTO dto) {
		List<DSQuery.FilterTerm> terms = mQuery.getFilter().getTerms();
		boolean result = true;
		for (int i = 0; i < terms.size(); i++) {
			boolean term = matches(dto, terms.get(i));
			if (i == 0) {
				result = term;
			} else if (mQuery.getFilter().getConnectives().get(i - 1) == DSQuery.FilterConnective.And) {
				result = result && term;
			} else {
				result = result || term;
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static boolean matches (DTO dto, DSQuery.FilterTerm term) {
		Result<? extends Field, DSErr> field = dto.getAbstraction(term.getField());
		if (field.hasErr()) return term.getField() == DTMimeType.class && dto.get(DTEntryType.class, null) == DTEntryType.EntryType.Directory;
		Object value = field.get().getValue();
		switch (term.getComparator()) {
			case Is:
				return value.equals(term.getValue());
			case GreaterOrEqual:
				return ((Comparable<Object>) value).compareTo(term.getValue()) >= 0;
			case Less:
				return ((Comparable<Object>) value).compareTo(term.getValue()) < 0;
			default:
				return false;
		}
	}

	/**
	 * Orders by the sort keys; entries without a key's field come last.
	 */
	@SuppressWarnings("unchecked")
	static Comparator<DTO> comparator (DSQuery.Sorting sorting) {
		return (a, b) -> {
			for (DSQuery.SortingTerm t : sorting.getTerms()) {
				Result<? extends Field, DSErr> fa = a.getAbstraction(t.getField());
				Result<? extends Field, DSErr> fb = b.getAbstraction(t.getField());
				int c;
				if (fa.hasErr() || fb.hasErr()) {
					c = fa.hasErr() == fb.hasErr() ? 0 : (fa.hasErr() ? 1 : -1);
				} else {
					c = ((Comparable<Object>) fa.get().getValue()).compareTo(fb.get().getValue());
					if (t.getDirection() == DSQuery.SortingDirection.Descending) c = -c;
				}
				if (c != 0) return c;
			}
			return 0;
		};
	}
}
