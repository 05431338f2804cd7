/*
 * Maps Google Photos onto a tree of DTOs by how many segments an id has: none for the root, one
 * for an album, two for a media item in its album. getSingleDto fetches one entry and
 * getDtoIterator pages through a parent's children with a PageIterator; both build every DTO
 * through entry. Media items go into the caller's cache map by id whenever they are fetched or
 * listed, so the cache holds only what has been loaded so far.
 */
package de.brilaro.DataSourceGooglePhotos;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.google.exceptions.GoogleException;
import de.brilaro.googlephotos.PhotosClient;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import std.Function;
import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Id;

/**
 * The entries of Google Photos as DTOs. Ids: the empty id is the root, whose children are the
 * albums ("albumId"); an album's children are its media items ("albumId/mediaItemId"). Media
 * items met are kept in the cache by id, so their base url can be read without another call.
 */
final class GooglePhotosDTO
{
    static final String ID = "googlephotos";

    private GooglePhotosDTO()
    {
    }

    /**
     * A two-segment id reads the item by its second segment alone and takes the album from the
     * first; three or more segments throw a 404, which ExceptionMapper turns into
     * ResourceNotFound.
     */
    static DTO getSingleDto(PhotosClient client, Id id, Map<String, JSONObject> cache) throws GoogleException, InterruptedException
    {
        switch (id.getSegmentCount())
        {
            case 0:
                // The root has no parent id, no time and an empty revision.
                return entry(Id.createEmpty(ID), null, "Google Photos", DTEntryType.EntryType.Directory, 0, "");
            case 1:
                return album(client.getAlbum(id.getSegment(0)));
            case 2:
                JSONObject item = client.getMediaItem(id.getSegment(1));
                cache.put(item.getString("id"), item);
                return mediaItem(id.getSegment(0), item);
            default:
                throw new GoogleException(404, "no such entry " + id);
        }
    }

    /**
     * Nothing is fetched here; pages load only when the iterator is moved or sized.
     */
    static Iterator<DTO> getDtoIterator(PhotosClient client, Id parentId, Map<String, JSONObject> cache)
    {
        switch (parentId.getSegmentCount())
        {
            case 0:
                return new PageIterator(client::listAlbums, "albums", GooglePhotosDTO::album);
            case 1:
                String albumId = parentId.getSegment(0);
                // Each item is cached when its page loads, not when the iterator reaches it.
                return new PageIterator(token -> client.searchMediaItems(albumId, token), "mediaItems", item -> {
                    cache.put(item.getString("id"), item);
                    return mediaItem(albumId, item);
                });
            default:
                // media items have no children
                return DS.iteratorFrom(new ArrayList<DTO>());
        }
    }

    private static DTO album(JSONObject album)
    {
        // albums carry no time; the number of items changes when one is added or removed
        String count = album.optString("mediaItemsCount", "0");
        // So an album's revision is its item count as a string, "0" when the field is missing, and
        // its parent is the root.
        return entry(Id.create(ID, album.getString("id")), Id.createEmpty(ID), album.optString("title", ""),
                DTEntryType.EntryType.Directory, 0, count);
    }

    private static DTO mediaItem(String albumId, JSONObject item)
    {
        JSONObject meta = item.optJSONObject("mediaMetadata");
        // The ISO-8601 creationTime becomes epoch milliseconds, e.g. "1970-01-01T00:00:01Z" gives
        // 1000; 0 when the metadata or the time is missing.
        long created = meta == null || !meta.has("creationTime") ? 0 : Instant.parse(meta.getString("creationTime")).toEpochMilli();
        // media items can't be changed, their id is their revision
        return entry(Id.create(ID, albumId, item.getString("id")), Id.create(ID, albumId), item.optString("filename", ""),
                DTEntryType.EntryType.Regular, created, item.getString("id"));
    }

    private static DTO entry(Id id, Id parentId, String name, DTEntryType.EntryType type, long lastMod, String revision)
    {
        DTOBuilder builder = DTO.define(ID);
        builder.put(DTId.class, new DTId(id));
        if (parentId != null)
        {
            builder.put(DTParentId.class, new DTParentId(parentId));
        }
        builder.put(DTDisplayName.class, new DTDisplayName(name));
        builder.put(DTEntryType.class, new DTEntryType(type));
        builder.put(DTLastMod.class, new DTLastMod(lastMod));
        builder.put(DTRevision.class, new DTRevision(revision));
        return builder.create();
    }

    private interface Page
    {
        /**
         * Called with null for the first page, then with the token the previous page returned.
         */
        JSONObject load(String pageToken) throws GoogleException, InterruptedException;
    }

    /**
     * Walks a paged listing, loading the next page when a move goes past the entries loaded so far.
     */
    private static class PageIterator implements Iterator<DTO>
    {
        private final Page mPage;
        private final String mKey;
        private final Function<DTO, JSONObject> mToDto;
        /**
         * Every entry loaded so far, in listing order; it only grows, and positions index into it.
         */
        private final List<DTO> mLoaded = new ArrayList<>();
        /**
         * Null before the first load; mDone turns true once a page comes without a nextPageToken.
         */
        private String mNextToken;
        private boolean mDone;
        /**
         * -1 means before the first entry, where getCurrent reports NoData.
         */
        private long mPosition = -1;

        PageIterator(Page page, String key, Function<DTO, JSONObject> toDto)
        {
            mPage = page;
            mKey = key;
            mToDto = toDto;
        }

        /**
         * Loads whole pages until at least count entries are held or no page is left, so it may
         * hold more than count. A failure returns at once, keeping what was loaded and the old
         * token, so the next call asks for the same page again.
         */
        private Result<None, DSErr> loadUntil(long count)
        {
            while (!mDone && mLoaded.size() < count)
            {
                try
                {
                    JSONObject page = mPage.load(mNextToken);
                    JSONArray entries = page.optJSONArray(mKey);
                    for (int i = 0; entries != null && i < entries.length(); i++)
                    {
                        mLoaded.add(mToDto.apply(entries.getJSONObject(i)));
                    }
                    mNextToken = page.optString("nextPageToken", "");
                    mDone = mNextToken.isEmpty();
                }
                catch (GoogleException e)
                {
                    return Result.err(ExceptionMapper.mapException(e));
                }
                catch (InterruptedException e)
                {
                    // Restores the interrupt flag the catch cleared, so callers further up still
                    // see it.
                    Thread.currentThread().interrupt();
                    return Result.err(DSErr.auto(e));
                }
            }
            return Result.none();
        }

        @Override
        public Result<Long, DSErr> getSizeHint()
        {
            // Loads every remaining page, so the hint is the exact count but may cost many calls.
            return loadUntil(Long.MAX_VALUE).ifOk(none -> Result.ok((long) mLoaded.size()));
        }

        @Override
        public Result<DTO, DSErr> getCurrent()
        {
            if (mPosition < 0)
            {
                return Result.err(new DSErr(DSErr.DSErrType.NoData));
            }
            return Result.ok(mLoaded.get((int) mPosition));
        }

        @Override
        public Result<Long, DSErr> move(long delta)
        {
            // With three entries in all: from -1, move(1) lands on 0 and returns 1; move(5) from 0
            // is clamped to 2 and returns 2; move(-10) from 2 lands on 0 and returns 2. move(0)
            // from -1 also lands on 0.
            long target = Math.max(0, mPosition + delta);
            Result<None, DSErr> loaded = loadUntil(target + 1);
            if (loaded.hasErr())
            {
                return Result.castErr(loaded);
            }
            // With no entries this gives -1, so the position stays before the first entry and the
            // distance is 0.
            target = Math.min(target, mLoaded.size() - 1);
            long distance = Math.abs(target - mPosition);
            mPosition = target;
            return Result.ok(distance);
        }

        @Override
        public Result<Iterator<DTO>, DSErr> revalidate()
        {
            // Starts again from the first page with nothing loaded, using the same loader and
            // mapping.
            return Result.ok(new PageIterator(mPage, mKey, mToDto));
        }
    }
}
