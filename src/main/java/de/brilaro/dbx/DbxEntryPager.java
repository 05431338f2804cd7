package de.brilaro.dbx;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import std.Lang;
import std.Result;

/**
 * A list of pages, which in turn are some {@link DbxEntry}s. A pager covers a single folder.
 * However, it is the simplest to behave as one continuous list of pages, because the stitching
 * of the page bounds is not relevant.
 * The pager is an {@link Iterable} over all of its pages, hiding the pagination from the caller and paging as necessary.
 * The returned result may be always an error if it could not retrieve a full page and the error is always sticky and fatal.
 * On the other hand, all following {@link DbxPage} instances may never ever return an error.
 * Always use a {@link de.brilaro.dbx.DbxEntryPager.RevalidationListener}
 * to indicate or react on too old data or simply assume the whole datasets are invalid.
 *
 * <pre>
 *      DbxEntryPager pager =  someSession.listFolder(folder, false).unwrap();
 *      for(Result&lt;DbxEntryPager.DbxPage,DBXErr&gt; pageRes: pager){
 *          if(pageRes.hasErr()){
 *              // instead, we could also just use pager.getLeastAmountEntries() to
 *              // populate the adapter correctly
 *              Reporter.err("ERR",pageRes.getErr());
 *              break; // abort
 *          }
 *          for(DbxEntry e: pageRes.get().getEntries()){
 *              if(e instanceof DbxFile){
 *                  DbxFile f = (DbxFile)e;
 *
 *                  System.out.println(f);
 *              }
 *          }
 *      }
 *      pager.update().unwrap();
 *      for(DbxEntryPager.DbxPage page: pager.getPages()){
 *          for(DbxEntry e: page.getEntries()){
 *              System.out.println(e);
 *          }
 *      }
 *
 * </pre>
 * Resume it with something like
 * <pre>
 *      String json = pager.toJson().toString();
 *      ... some time later, and perhaps some subsequent applications lifecycle (or even net error) ...
 *      DbxEntryPager pager = DbxEntryPager.fromJson(someSession, new JSONObject(json));
 * </pre>
 */
public class DbxEntryPager implements Iterable<Result<DbxEntryPager.DbxPage, DBXErr>> {

    /**
     * A listener being called when the DbxEntryPager notices it has stale data. The ensuing
     * and spawned {@link de.brilaro.dbx.DbxEntryPager.DbxPage}
     * was already applied to the pager, so that this object is immediately consistent.
     */
    public interface RevalidationListener {
        public void onValid(DbxEntryPager pager);
    }

    private final DbxSession mSession;
    private final List<DbxPage> mPages;
    private RevalidationListener mNotifyCallback;
    private boolean mSearchResult;
    
    private DbxEntryPager(DbxSession session, boolean isSearchResult) {
        mSession = session;
        mPages = new ArrayList<>();
        mSearchResult = isSearchResult;
    }

    /**
     * listFolder uses this constructor. A folder listing is never a search result, so continuation
     * goes to list_folder/continue.
     */
    private DbxEntryPager(DbxSession session, JSONObject firstPage) {
        this(session, firstPage, false);
    }

    /**
     * Returns the internal list itself, so callers see the pages that iteration and update append.
     */
    public List<DbxPage> getPages() {
        return mPages;
    }

    /**
     * A list of {@link de.brilaro.dbx.DbxEntryPager.DbxPage}s, whose {@link DbxEntry}s
     * belong to a valid dataset.
     *
     * @param firstPage
     */
    public DbxEntryPager(DbxSession session, JSONObject firstPage, boolean isSearchResult) {
        // The pages list must exist before the first page is parsed, because the page constructor
        // looks up and removes paths in this pager. With no pages yet nothing is found, and no
        // listener is set yet.
        mSession = session;
        mSearchResult = isSearchResult;
        mPages = new ArrayList<>();
        mPages.add(new DbxPage(this, firstPage, isSearchResult));
    }


    /**
     * Returns null for a null object. Pages are parsed in order against the partly filled pager,
     * so an entry repeated in a later page replaces the copy in an earlier one.
     */
    public static DbxEntryPager fromJson(DbxSession s, JSONObject o) {
        if (o == null) {
            return null;
        }
        boolean searchResult = o.getBoolean("search_result");
        DbxEntryPager pager = new DbxEntryPager(s, searchResult);
        JSONArray a = o.getJSONArray("pages");
        for (int i = 0; i < a.length(); i++) {
            // Saved pages always hold plain entries under "entries", also for search results.
            DbxPage p = new DbxPage(pager, a.getJSONObject(i), false);
            pager.mPages.add(p);
        }
        return pager;
    }

    /**
     * Returns a JSON representation of this pager which can be persisted using e.g. shared preferences or database entries and retrieved
     * by {@link #fromJson(DbxSession, JSONObject)}
     *
     * @return the JSON representation
     */
    public JSONObject toJson() {
        // Stores the pages in order plus the search flag. fromJson reads these two keys.
        JSONObject o = new JSONObject();
        JSONArray a = new JSONArray();
        for (DbxPage p : mPages) {
            a.put(p.toJson());
        }
        o.put("pages", a);
        o.put("search_result",mSearchResult);
        return o;
    }


    @Override
    public Iterator<Result<DbxPage, DBXErr>> iterator() {
        // Returns the cached pages first, then fetches further pages with the cursor of the last
        // page and appends them. hasNext follows has_more of the last page handed out. A failed
        // fetch leaves the position and hasNext unchanged, so the next call sends the same request
        // again.
        return new Iterator<Result<DbxPage, DBXErr>>() {
            private int mIdx;
            private boolean mHasNext = true;

            @Override
            public boolean hasNext() {
                return mHasNext;
            }

            @Override
            public Result<DbxPage, DBXErr> next() {
                int idx = mIdx;
                if (mPages.size() > idx) {
                    mIdx++;
                    mHasNext = mPages.get(idx).hasNextPage();
                    return Result.ok(mPages.get(idx));
                } else {
                    // Reached only after every cached page was returned. The last page's cursor
                    // continues the listing.
                    Result<DbxPage, DBXErr> res = continuePage(mPages.get(mPages.size() - 1).getCursor());
                    if (res.isOk()) {
                        mIdx++;
                        mPages.add(res.get());
                        mHasNext = res.get().hasNextPage();
                    }
                    return res;
                }
            }
        };
    }

    /**
     * Updates the pager by continuing from the cursor of the last page
     *
     * @return true, if something was updated
     */
    public Result<Boolean, DBXErr> update() {
        // The page constructor has already removed replaced and deleted paths from the existing
        // pages by the time the result is examined here.
        Result<DbxPage, DBXErr> res = continuePage(mPages.get(mPages.size() - 1).getCursor());
        if (res.isOk()) {
            // True whenever the response held any file, folder or deleted entry. A response with
            // only deletions still appends its page, so that its cursor is kept.
            if (res.get().mUpdatedPages) {
                // The former last page is marked as having more, so that iteration moves on
                // into the appended page instead of stopping.
                mPages.get(mPages.size() - 1).mHasMore = true;
                mPages.add(res.get());
                // Replaced or deleted entries can leave earlier pages empty. The cleanup
                // always keeps the last page, whose cursor later paging depends on.
                removeEmptyPages();
                return Result.ok(true);
            } else {
                return Result.ok(false);
            }
        }
        return Result.<Boolean, DBXErr>err(res);
    }

    /**
     * Sends the cursor to the continue endpoint that matches this pager's kind. The page is built
     * by its constructor, which already changes this pager's pages.
     */
    private Result<DbxPage, DBXErr> continuePage(String cursor) {
        JSONObject o = new JSONObject();
        o.put("cursor", cursor);
        Lang.println("!!!!! yeah did some paging");

        URLBuilder b = new URLBuilder(DbxService.host("https://api.dropboxapi.com") + "/2/");
        if(mSearchResult){
            b.addPath("files", "search", "continue_v2");
        }else {
            b.addPath("files", "list_folder", "continue");
        }

        HTTPRequestBuilder c = mSession.reqJson();

        b.removeSeparator();
        c.setURL(b);
        c.setMethod(Method.POST);
        c.setBody(HTTPBody.createFromJSON(o.toString()));

        return DbxService.parseJSON(c.prepare()).ifOk(json -> {
            DbxPage p = new DbxPage(this, json, mSearchResult);
            return Result.ok(p);
        });
    }

    /**
     * Removes every entry with exactly this path from all pages, then drops the pages this leaves
     * empty, except the last.
     */
    private void removePathLower(String pathLower) {
        for (DbxPage p : mPages) {
            Iterator<DbxEntry> insideIt = p.mEntries.iterator();
            while (insideIt.hasNext()) {
                DbxEntry e = insideIt.next();
                if (e.getPathLower().equals(pathLower)) {
                    insideIt.remove();
                    insideIt = p.mEntries.iterator();
                }
            }
        }
        removeEmptyPages();
    }

    /**
     * Returns the first entry whose path_lower equals the argument exactly, or null. The
     * comparison is case-sensitive String.equals.
     */
    private DbxEntry getPathLower(String pathLower) {
        for (DbxPage p : mPages) {
            for (DbxEntry e : p.mEntries) {
                if (e.getPathLower().equals(pathLower)) {
                    return e;
                }
            }
        }
        return null;
    }

    public void removeEmptyPages() {
        // Walks backwards, so a removal never shifts an index not yet visited. Starting at size -
        // 2 always keeps the last page, even when empty, because its cursor and has_more drive
        // paging. With zero or one page the loop does not run.
        for (int i = mPages.size() - 2; i >= 0; i--) {
            if (mPages.get(i).getEntries().isEmpty()) {
                mPages.remove(i);
            }
        }
    }

    /**
     * Sets the given notifier which can be turned of using
     * {@link #setDatasetRevalidationListener(de.brilaro.dbx.DbxEntryPager.RevalidationListener)} with the
     * null value.
     *
     * @param r the notifier
     */
    public void setDatasetRevalidationListener(RevalidationListener r) {
        mNotifyCallback = r;
    }

    private void notifyDatasetValid() {
        // The field is read once, so the null check and the call use the same value.
        RevalidationListener r = mNotifyCallback;
        if (r != null) {
           r.onValid(this);
        }
    }


    /**
     * Lists all entries within the given path and returns a pager covering these entries.
     *
     * @param s                  the session, which must not be null
     * @param path               the path, which may be null or "/" to indicate the root folder
     * @param includeMediaFields true if every entry should retrieve the corresponding media metadata
     * @return the pager, which always has at least one page
     */
    static Result<DbxEntryPager, DBXErr> listFolder(DbxSession s, String path, boolean includeMediaFields) {
        if (path == null || path.equals("/")) {
            path = ""; // the root folder is addressed by an empty path
        }

        JSONObject body = new JSONObject();
        body.put("path", path);
        // Only direct children are listed, which matches a pager covering a single folder.
        body.put("recursive", false);
        body.put("include_media_info", includeMediaFields);
        HTTPRequestBuilder c = s.reqJson();
        URLBuilder b = new URLBuilder(DbxService.host("https://api.dropboxapi.com") + "/2/");
        b.addPath("files", "list_folder");
        b.removeSeparator();

        c.setURL(b);
        c.setMethod(Method.POST);
        c.setBody(HTTPBody.createFromJSON(body.toString()));

        return DbxService.parseJSON(c.prepare()).ifOk(first -> Result.ok(new DbxEntryPager(s, first)));
    }


    /**
     * One response page. Its entry list is owned by the page, but the parent's removePathLower
     * changes it later.
     */
    public static class DbxPage {
        private final String mCursor;
        private final boolean mUpdatedPages; // information of update()
        private final List<DbxEntry> mEntries;
        private final DbxEntryPager mParent;
        private boolean mHasMore;

        DbxPage(DbxEntryPager parent, JSONObject o, boolean searchResult) {
            mParent = parent;
            // A missing array is treated as empty. Search responses carry "matches" instead, and
            // each match wraps the entry two levels deep, unwrapped below.
            JSONArray entries = o.optJSONArray("entries");
            if(searchResult){
                /*
            Returned by . list_folder/search
            Field   Type    Description
            cursor  String[1]  Pass the cursor into list_folder/search_continue to see what's changed in the folder since your previous query.
            has_more    Boolean Pass the cursor into list_folder/search_continue to see if there are any more results.
            matches Array of SearchMatch
                 */
                entries = o.optJSONArray("matches");
            }

            if (entries == null) {
                entries = new JSONArray();
            }
            mHasMore = o.getBoolean("has_more");
            // The cursor is optional and becomes "" when absent. has_more is read as required.
            if (o.has("cursor")) {
                mCursor = o.getString("cursor");
            } else {
                mCursor = "";
            }
            List<DbxEntry> entriesList = new ArrayList<>();
            boolean updatedPages = false;
            boolean notifyParent = false;
            for (int i = 0; i < entries.length(); i++) {
                JSONObject e = entries.getJSONObject(i);
                if(searchResult){
                    e = e.getJSONObject("metadata").getJSONObject("metadata");
                }
                DbxEntry.Tag tag = DbxEntry.Tag.fromText(e.getString(".tag"));
                String pathLower = e.getString("path_lower");
                // Tags other than file, folder and deleted produce no entry at all, so Unkown,
                // Metadata, Video and Photo items are skipped.
                switch (tag) {
                    case File: {
                        entriesList.add(new DbxEntry.DbxFile(e));

                        // An entry with the same path already in the parent's pages is an older
                        // copy. It is removed so each path appears once, and the listener is told.
                        // This page's own entries are not yet in the parent, so they are not
                        // compared with each other.
                        if (mParent.getPathLower(pathLower) != null) {
                            mParent.removePathLower(pathLower);
                            notifyParent = true;
                        }
                        updatedPages = true;
                        break;
                    }
                    case Folder: {
                        entriesList.add(new DbxEntry.DbxFolder(mParent.mSession, e));
                        if (mParent.getPathLower(pathLower) != null) {
                            mParent.removePathLower(pathLower);
                            notifyParent = true;
                        }
                        updatedPages = true;
                        break;

                    }

                    // Removes any cached entry with this path. The listener is notified even if
                    // nothing was cached.
                    case Deleted:
                        mParent.removePathLower(pathLower);
                        notifyParent = true;
                        updatedPages = true;
                        break;

                }
            }
            mUpdatedPages = updatedPages;
            // The listener runs before this page is added to the parent. During the call the pager
            // holds the cleaned earlier pages without this page's entries.
            if (notifyParent) {
                mParent.notifyDatasetValid();
            }
            mEntries = entriesList;
        }

        /**
         * Encodes the page and its entries into a JSON object.
         * However, the entry structures itself are not produced according to the Dropbox API specification
         * and just as an internal format. If this is considered for production use, a more compact
         * and robust structure is recommended.
         *
         * @return the JSON representation
         */
        JSONObject toJson() {
            JSONObject o = new JSONObject();
            o.put("cursor", mCursor);
            o.put("has_more", mHasMore);
            JSONArray e = new JSONArray();
            o.put("entries", e);
            for (DbxEntry me : mEntries) {
                e.put(me.toJson());
            }
            return o;
        }

        /**
         * Returns the immutable list of page entries
         *
         * @return the entries
         */
        public List<DbxEntry> getEntries() {
            // A read-only view; removals by the parent still show through it.
            return Collections.unmodifiableList(mEntries);
        }

        private boolean hasNextPage() {
            return mHasMore;
        }

        private String getCursor() {
            return mCursor;
        }
    }

    /**
     * Returns the least amount of available entries, ignoring any remote changes. If you plan to irritate the user less, instead consider to update the pager
     * and check explicitly which was added or removed and adopt this change to your UI (if possible).
     * A pending next page is counted as one entry.
     *@return the least amount of available entries or 0 if no entries are loaded and no further page exists.
     */
    public long getLeastAmountEntries() {
        // A pending next page counts as one entry. Example: pages of 3 and 2 entries, last page
        // with has_more true, gives 3 + 2 + 1 = 6.
        int least = mPages.get(mPages.size() - 1).hasNextPage() ? 1 : 0;
        for (DbxPage p : mPages) {
            least += p.mEntries.size();
        }
        return least;
    }
}
