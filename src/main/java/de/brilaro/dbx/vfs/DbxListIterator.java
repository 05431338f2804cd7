/*
 * Walks a fixed list of DTOs with a position that starts at -1 and is clamped to the list's ends;
 * nothing is fetched while moving. toJson and fromJson carry the entries across, but fromJson
 * leaves the query out, so a restored iterator can only restart over its stored list.
 */
package de.brilaro.dbx.vfs;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOFactory;
import std.datasource.Iterator;
import std.datasource.abstractions.ds.DSIteratorSerializer;
import std.datasource.abstractions.ds.DSQuery;

/**
 * An iterator over entries already at hand (the root, one looked-up entry). Revalidating asks
 * Dropbox again with the query that gave them.
 */
class DbxListIterator implements Iterator<DTO> {

	private final DataSourceDropbox mDataSource;
	private final DSQuery.Query mQuery;
	private final List<DTO> mEntries;
	private int mIndex = -1;

	DbxListIterator(DataSourceDropbox dataSource, DSQuery.Query query, List<DTO> entries) {
		mDataSource = dataSource;
		mQuery = query;
		mEntries = entries;
	}

	@Override
	public Result<Long, DSErr> getSizeHint() {
		return Result.ok((long) mEntries.size());
	}

	@Override
	public Result<DTO, DSErr> getCurrent() {
		if (mIndex < 0 || mIndex >= mEntries.size()) return Result.err(new DSErr(DSErr.DSErrType.NoData));
		return Result.ok(mEntries.get(mIndex));
	}

	@Override
	public Result<Long, DSErr> move(long rel) {
		// The move is clamped as in DbxIterator: with 2 entries at -1, move(5) lands on 1 and
		// returns 2.
		long to = Math.max(-1, Math.min(mEntries.size() - 1, mIndex + rel));
		long moved = to - mIndex;
		mIndex = (int) to;
		return Result.ok(moved);
	}

	@Override
	public Result<Iterator<DTO>, DSErr> revalidate() {
		// Without a query, revalidating restarts the same list from -1.
		if (mQuery == null) return Result.ok(new DbxListIterator(mDataSource, null, mEntries));
		// With a query, the query runs again in a default-isolation transaction through the
		// DSQuery abstraction, and the iterator it yields is returned as is.
		return mDataSource.execute(DataSourceDropbox.IsolationLevel.Default, t -> t.getAbstraction(DSQuery.class)
				.flatMap(q -> q.withEntries(mQuery, it -> Result.ok(it))));
	}

	JSONObject toJson(DSIteratorSerializer.DTOLoopInterceptor interceptor) {
		JSONArray entries = new JSONArray();
		for (DTO dto : mEntries) {
			JSONObject json = DTOFactory.getFactory().toJson(dto);
			// The interceptor gets each DTO with its JSON before that JSON is added to the array.
			if (interceptor != null) interceptor.onIntercept(dto, json);
			entries.put(json);
		}
		JSONObject o = new JSONObject();
		o.put("entries", entries);
		return o;
	}

	static DbxListIterator fromJson(DataSourceDropbox dataSource, JSONObject o) {
		JSONArray entries = o.getJSONArray("entries");
		List<DTO> dtos = new ArrayList<>(entries.length());
		for (int i = 0; i < entries.length(); i++) {
			dtos.add(DTOFactory.getFactory().fromJson(entries.getJSONObject(i)));
		}
		return new DbxListIterator(dataSource, null, dtos);
	}
}
