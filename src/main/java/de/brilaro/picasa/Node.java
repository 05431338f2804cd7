package de.brilaro.picasa;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

/**
 * A node of the PicasaWeb tree: the user's root feed, an album or a photo. It is read from the
 * GData JSON of a feed or of an entry; the url it was requested with is kept to fetch it again.
 */
public class Node {

    /**
     * The kinds a feed or entry names as the term of its first category. Stored by ordinal.
     */
    public enum NodeKind {
        ROOT("http://schemas.google.com/photos/2007#user"),
        ALBUM("http://schemas.google.com/photos/2007#album"),
        PHOTO("http://schemas.google.com/photos/2007#photo");

        private final String mId;

        NodeKind(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }

        /**
         * The kind with exactly this term; any other term throws IllegalArgumentException.
         */
        public static NodeKind fromId(String id) {
            for (NodeKind kind : values()) {
                if (kind.mId.equals(id)) {
                    return kind;
                }
            }
            throw new IllegalArgumentException("unknown kind " + id);
        }
    }

    static final String REL_FEED = "http://schemas.google.com/g/2005#feed";

    private final Session mSession;
    private final JSONObject mJson;
    private final String mQuery;
    private final String mId;
    private final NodeKind mKind;
    private final String mName;
    private final long mLastModifiedAt;
    private final long mCreatedAt;

    public Node(Session session, JSONObject o, String requestUrl) {
        mSession = session;
        mJson = o;
        mQuery = requestUrl;
        mId = text(o, "id");
        mKind = NodeKind.fromId(o.getJSONArray("category").getJSONObject(0).getString("term"));
        mName = text(o, "title");
        mLastModifiedAt = session.parseDateOptAsLong(text(o, "updated"), 0L);
        // feeds carry no published date, they count as created when last changed
        mCreatedAt = o.has("published") ? session.parseDateOptAsLong(text(o, "published"), mLastModifiedAt) : mLastModifiedAt;
    }

    /**
     * A photo entry becomes a File, every other kind a Folder.
     */
    static Node create(Session session, JSONObject o, String requestUrl) {
        if (NodeKind.fromId(o.getJSONArray("category").getJSONObject(0).getString("term")) == NodeKind.PHOTO) {
            return new File(session, o, requestUrl);
        }
        return new Folder(session, o, requestUrl);
    }

    /**
     * The "$t" text of a GData element, or null when there is none.
     */
    static String text(JSONObject o, String key) {
        JSONObject element = o.optJSONObject(key);
        return element == null ? null : element.optString("$t", null);
    }

    public Session getSession() {
        return mSession;
    }

    /**
     * The url this node was requested with; it fetches the node again.
     */
    public String getQuery() {
        return mQuery;
    }

    /**
     * The GData id, the url of the feed or entry, e.g. ".../user/default/albumid/1".
     */
    public String getId() {
        return mId;
    }

    public NodeKind getKind() {
        return mKind;
    }

    public String getName() {
        return mName;
    }

    public long getLastModifiedAt() {
        return mLastModifiedAt;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    /**
     * PicasaWeb keeps no revision number; a node changes whenever its update time does.
     */
    public long getVersion() {
        return mLastModifiedAt;
    }

    JSONObject getJson() {
        return mJson;
    }

    /**
     * The href of the link to the node's own feed, or null.
     */
    String getFeedLink() {
        return feedLink(mJson);
    }

    static String feedLink(JSONObject o) {
        JSONArray links = o.optJSONArray("link");
        if (links != null) {
            for (int i = 0; i < links.length(); i++) {
                JSONObject link = links.getJSONObject(i);
                if (REL_FEED.equals(link.optString("rel", null))) {
                    return link.optString("href", null);
                }
            }
        }
        return null;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("json", mJson);
        json.put("query", mQuery);
        return json;
    }

    public static Node fromJson(Session session, JSONObject json) {
        return create(session, json.getJSONObject("json"), json.optString("query", null));
    }

    @Override
    public String toString() {
        return "Node{" +
                "mId='" + mId + '\'' +
                ", mKind=" + mKind +
                ", mName='" + mName + '\'' +
                ", mLastModifiedAt=" + mLastModifiedAt +
                '}';
    }
}
