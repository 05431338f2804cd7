package de.brilaro.dbx;

import de.brilaro.core.json.JSONObject;

import java.util.Date;

import std.Optional;

/**
 * An entry within a {@link DbxEntryPager} as part of a {@link DbxEntryPager.DbxPage}.
 * This may be either a {@link de.brilaro.dbx.DbxEntry.DbxFile} or a {@link de.brilaro.dbx.DbxEntry.DbxFolder}
 * but never actually {@link de.brilaro.dbx.DbxEntry.Tag#Deleted}
 * as this is handled internally in {@link de.brilaro.dbx.DbxEntryPager}
 */
public class DbxEntry {

    private final Tag mTag;
    private final String mName;
    private final String mPathLower;
    private final String mId;

    /**
     * Reads the four fields shared by every entry. The keys match the ones toJson writes, so a
     * persisted entry can be passed back through this constructor.
     */
    DbxEntry(JSONObject o) {
        mTag = Tag.fromText(o.getString(".tag"));
        mName = o.getString("name");
        mPathLower = o.getString("path_lower");
        mId = o.getString("id");
    }

    /**
     * Values of the ".tag" field. Unkown holds the empty string and is the fallback for any text
     * not listed here.
     */
    public static enum Tag {
        File("file"),
        Folder("folder"),
        Metadata("metadata"),
        Video("video"),
        Photo("photo"),
        Deleted("deleted"),
        Unkown("");
        private final String mId;
        /**
         * values() returns a new array on every call, so it is cached once for the lookups in
         * fromText.
         */
        private final static Tag[] TAGS = Tag.values();

        private Tag(String id) {
            mId = id;
        }

        /**
         * Exact, case-sensitive match on the tag text. Any other text, including null or "",
         * yields Unkown, because String.equals(null) is false.
         */
        public static Tag fromText(String str) {
            for (Tag t : Tag.TAGS) {
                if (t.mId.equals(str)) {
                    return t;
                }
            }
            return Unkown;
        }

        public String getTag() {
            return mId;


        }
    }

    /**
     * The full identifier of this entry
     * @return the id
     */
    public String getId() {
        return mId;
    }

    /**
     * Returns the file name of this entry (without path)
     * @return the name
     */
    public String getName() {
        return mName;
    }

    /**
     * The lower case absolute path
     * @return the path
     */
    public String getPathLower() {
        return mPathLower;
    }

    /**
     * Recreates the JSON representation
     * @return the JSON value
     */
    public JSONObject toJson() {
        // Writes the same keys the constructor reads, so toJson and the constructor round-trip the
        // common fields.
        JSONObject o = new JSONObject();
        o.put(".tag", mTag.getTag());
        o.put("name", mName.toString());
        o.put("path_lower", mPathLower.toString());
        o.put("id", mId.toString());
        return o;
    }

    /*
    .tag String   The tag for this object

name  String
media_info  Optional(MediaInfo)   Metadata for photo/video

id  String  A unique identifier for the file, starting with "id:".
path_lower  String?   File's lowvercase full path in case insensitive file systems
     */
    @Override
    public String toString() {
        return "Entry{" +
                "mId='" + mId + '\'' +
                ", mTag='" + mTag + '\'' +
                ", mName='" + mName + '\'' +
                ", mPathLower='" + mPathLower + '\'' +
                '}';
    }

    /**
     * An entry which represents a file which contains the location, modification date(s), media meta data and size and revision string.
     * To notify outside updates, use the appropriate {@link de.brilaro.dbx.DbxEntryPager#setDatasetRevalidationListener(de.brilaro.dbx.DbxEntryPager.RevalidationListener)}
     * or assume this entry and all its siblings within the same {@link de.brilaro.dbx.DbxEntryPager} entry to be invalid. Furthermore,
     *
     * - one {@link de.brilaro.dbx.DbxEntryPager} covers all the entries within a single directory (everything is cached in the pager):
     *  <pre>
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
     *  </pre>
     *  Resume it with something like
     *  <pre>
     *      String json = pager.toJson().toString();
     *      ... some time later, and perhaps some subsequent applications lifecycle (or even net error) ...
     *      DbxEntryPager pager = DbxEntryPager.fromJson(someSession, new JSONObject(json));
     *  </pre>
     * 
     */
    public static class DbxFile extends DbxEntry {

        private final long mSize;
        private final String mRevision;
        private final long mModClient;
        private final long mModServer;
        private final Optional<DbxMetadataPhoto> mMetadataPhoto;

        /**
         * Adds size, revision, both modification times and the optional media info to the common
         * fields.
         */
        DbxFile(JSONObject o) {
            super(o);
            /*
    size  UInt64  Size of the file in bytes

    rev String  A unique identifier for the current revision of a file. This field is the same rev as elsewhere in the API and can be used to detect changes and avoid conflicts.
    client_modified String  For files, this is the modification time set by the desktop client when the file was added to Dropbox. Since this time is not verified (the Dropbox server stores whatever the desktop client sends up), this should only be used for display purposes (such as sorting) and not, for example, to determine if a file has changed or not.
    server_modified String  The last time the file was modified on Dropbox.
             */
            mSize = o.getLong("size");
            mRevision = o.getString("rev");
            // Both times are kept as epoch milliseconds in UTC. parseDate panics on text that does
            // not match its pattern, so a malformed timestamp aborts construction instead of
            // falling back to a default.
            mModClient = DbxService.parseDate(o.getString("client_modified")).getTime();
            mModServer = DbxService.parseDate(o.getString("server_modified")).getTime();
            // media_info is absent when media fields were not requested, so it is read with
            // optJSONObject rather than getJSONObject.
            mMetadataPhoto = Optional.some(DbxMetadataPhoto.parse(o.optJSONObject("media_info")));
        }

        @Override
        public JSONObject toJson() {
            JSONObject o = super.toJson();

            o.put("size", mSize);
            o.put("rev", mRevision);
            // printDate uses the same pattern parseDate reads. Milliseconds are dropped, which
            // loses nothing, because parsed values never carry any.
            o.put("client_modified", DbxService.printDate(new Date(mModClient)));
            o.put("server_modified", DbxService.printDate(new Date(mModServer)));

            // media_info is written only when present, so a round-tripped entry looks like a
            // response without media information.
            if (mMetadataPhoto.isPresent()) {
                o.put("media_info", mMetadataPhoto.get().toJson());
            }

            return o;
        }

        /**
         * Size in bytes, taken from the "size" field.
         */
        public long getSize() {
            return mSize;
        }

        /**
         * Server modification time in epoch milliseconds, UTC.
         */
        public long getModServer() {
            return mModServer;
        }


        public String getRevision() {
            return mRevision;
        }


        public Optional<DbxMetadataPhoto> getMetadataPhoto() {
            return mMetadataPhoto;
        }


        @Override
        public String toString() {
            return "File{" +
                    "mModClient=" + mModClient +
                    ", mModServer=" + mModServer +
                    ", mRevision='" + mRevision + '\'' +
                    ", mSize=" + mSize +
                    ", mPhoto=" + mMetadataPhoto +
                    "} " + super.toString();
        }
    }

    /**
     * An entry which contains the name, identifications and the path to a folder.
     */
    public static class DbxFolder extends DbxEntry {
        DbxFolder(DbxSession session, JSONObject o) {

            super(o);

        }

        @Override
        public String toString() {
            return "Directory{" +
                    "} " + super.toString();
        }
    }
}
