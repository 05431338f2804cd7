/*
 * Keeps every fetched page's entries in one growing list, which fill extends on demand for move
 * and getSizeHint. The position starts at -1, before the first entry, and stays between -1 and the
 * last fetched entry. Only the pager is serialised, so a restored iterator starts over and
 * refetches.
 */
package de.brilaro.dbx.vfs;

import de.brilaro.core.json.JSONObject;
import de.brilaro.dbx.DBXErr;
import de.brilaro.dbx.DbxEntry;
import de.brilaro.dbx.DbxEntryPager;

import java.util.ArrayList;
import java.util.List;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.Iterator;

/**
 * Walks the entries of a folder listing, fetching the next page from Dropbox when the position
 * goes past the pages at hand. A null pager is an empty listing.
 */
class DbxIterator implements Iterator<DTO> {

	private final DataSourceDropbox mDataSource;
	private final DbxEntryPager mPager;
	private final java.util.Iterator<Result<DbxEntryPager.DbxPage, DBXErr>> mPages;
	private final List<DbxEntry> mEntries = new ArrayList<>();
	private int mIndex = -1;

	DbxIterator(DataSourceDropbox dataSource, DbxEntryPager pager) {
		mDataSource = dataSource;
		mPager = pager;
		mPages = pager == null ? null : pager.iterator();
	}

	/** Fetches pages until the index is covered or none is left. */
	private Result<Boolean, DSErr> fill(long index) {
		while (mPages != null && index >= mEntries.size() && mPages.hasNext()) {
			Result<DbxEntryPager.DbxPage, DBXErr> page = mPages.next();
			// On a page error, the entries fetched before it stay, and the error is returned
			// mapped to a DSErr.
			if (page.hasErr()) return Result.castErr(DataSourceDropbox.mapDbxErr(page));
			mEntries.addAll(page.get().getEntries());
		}
		return Result.ok(index < mEntries.size());
	}

	@Override
	public Result<Long, DSErr> getSizeHint() {
		// fill(0) loads the first page when nothing has been fetched yet; for example, 50 entries
		// with pages left give a hint of 51.
		Result<Boolean, DSErr> filled = fill(0);
		if (filled.hasErr()) return Result.castErr(filled);
		// One more than known while pages are left, so callers keep moving.
		return Result.ok((long) mEntries.size() + (mPages != null && mPages.hasNext() ? 1 : 0));
	}

	@Override
	public Result<DTO, DSErr> getCurrent() {
		if (mIndex < 0 || mIndex >= mEntries.size()) return Result.err(new DSErr(DSErr.DSErrType.NoData));
		return mDataSource.convert(Result.ok(mEntries.get(mIndex)));
	}

	@Override
	public Result<Long, DSErr> move(long rel) {
		long target = mIndex + rel;
		// Only forward moves fetch; backward moves stay within the entries already held.
		if (rel > 0) {
			Result<Boolean, DSErr> filled = fill(target);
			if (filled.hasErr()) return Result.castErr(filled);
		}
		// The target is clamped and the distance actually moved is returned. At index 3 with 10
		// entries and no pages left, move(20) lands on 9 and returns 6, and move(-10) lands on -1
		// and returns -4.
		long to = Math.max(-1, Math.min(mEntries.size() - 1, target));
		long moved = to - mIndex;
		mIndex = (int) to;
		return Result.ok(moved);
	}

	@Override
	public Result<Iterator<DTO>, DSErr> revalidate() {
		if (mPager == null) return Result.ok(new DbxIterator(mDataSource, null));
		// update changes the pager that the new iterator shares, and the new iterator starts again
		// at -1 with no entries fetched.
		Result<Boolean, DSErr> updated = DataSourceDropbox.mapDbxErr(mPager.update());
		if (updated.hasErr()) return Result.castErr(updated);
		return Result.ok(new DbxIterator(mDataSource, mPager));
	}

	JSONObject toJson() {
		JSONObject o = new JSONObject();
		if (mPager != null) o.put("pager", mPager.toJson());
		return o;
	}

	static DbxIterator fromJson(DataSourceDropbox dataSource, JSONObject o) {
		JSONObject pager = o.optJSONObject("pager");
		// The pager is rebuilt with the data source's current session.
		return new DbxIterator(dataSource, pager == null ? null : DbxEntryPager.fromJson(dataSource.getSession(), pager));
	}
}
