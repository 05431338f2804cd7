package de.brilaro.acd;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import std.datasource.abstractions.dao.Path;

/**
 * Class representing Nodes in Amazon Drive
 */
public class Node
{
    /**
     * This value is static and shared by every session, and the last root node constructed
     * overwrites it. Nodes built before any root is seen keep the raw root id as their parent id.
     */
    private static String ROOT_NODE_ID = "";

    private final Session mSession;
    private final String mId;
    private final NodeKind mKind;
    private final String mName;
    private final int mVersion;
    private final long mLastModifiedAt;
    private final Path mPath;
    private final String mParentId;

    /**
     * Constructs a new Node.
     *
     * @param session
     *            The session
     * @param data
     *            The JSON Object containing meta data of the node.
     */
    public Node(Session session, JSONObject data)
    {
        mSession = session;
        mId = data.getString("id");
        mKind = NodeKind.fromId(data.getString("kind"));
        mName = data.optString("name");
        mVersion = data.getInt("version");
        getSession().parseDate(data.getString("createdDate")).getTime();
        mLastModifiedAt = getSession().parseDate(data.getString("modifiedDate")).getTime();

        // remember the id of the root node, so its children get an empty parent id
        boolean isRoot = data.optBoolean("isRoot", false);
        if (isRoot){
            ROOT_NODE_ID = this.mId;
        }

        String parentID = null;

        JSONArray a = data.optJSONArray("parents");
        if (a != null && a.length() > 0)
        {
            // the last entry is the direct parent; the root node maps to an empty parent id
            parentID = !(a.getString(a.length() -1).equals(ROOT_NODE_ID)) ? a.getString(a.length() -1) : "";

            List<String> strings = new ArrayList<>(8);
            // the first parent entry is skipped for the path
            for (int i = 1; i < a.length(); i++)
            {
                strings.add(a.getString(i));
            }
            strings.add(mId);
            mPath = Path.create(strings.toArray(new String[strings.size()]));
        }
        else
        {
            // nodes without parents get the root path
            mPath = Path.getRoot();
        }
        mParentId = parentID;
    }

    public Path getPath() {
        return mPath;
    }

    public int getVersion()
    {
        return mVersion;
    }

    public Session getSession()
    {
        return mSession;
    }

    public String getId()
    {
        return mId;
    }

    public NodeKind getKind()
    {
        return mKind;
    }

    public String getName()
    {
        return mName;
    }

    public long getLastModifiedAt()
    {
        return mLastModifiedAt;
    }

    public String getParentId(){
        return mParentId;
    }

    public String toString()
    {
        return "Node{" +
                "mId='" + mId + '\'' +
                ", mKind=" + mKind +
                ", mName='" + mName + '\'' +
                ", version='" + mVersion + '\'' +
                '}';
    }

    public enum NodeKind
    {
        /**
         * Unknown kinds also map to OTHER, and NodePage keeps an empty slot for those entries, which
         * NodeList.get() reports as not found.
         */
        FOLDER("FOLDER"), FILE("FILE"), OTHER("");

        /**
         * values() clones its array on every call, so the array is cached once for fromId.
         */
        private final static NodeKind[] VALUES = NodeKind.values();
        private final String mId;

        NodeKind(String id)
        {
            mId = id;
        }

        public static NodeKind fromId(String id)
        {
            for (NodeKind kind : VALUES)
            {
                if (kind.mId.equals(id))
                {
                    return kind;
                }
            }
            return OTHER;
        }
    }
}
