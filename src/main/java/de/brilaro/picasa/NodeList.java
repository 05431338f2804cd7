/*
 * Holds a folder's child nodes in order together with their session, and round-trips them through
 * JSON. toJson writes each node as Node.toJson gives it, and fromJson rebuilds each one through
 * Node.fromJson, which again makes a File for a photo and a Folder for any other kind.
 */
package de.brilaro.picasa;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import std.Result;

/**
 * The children of a folder, all pages fetched.
 */
public class NodeList {

    private final Session mSession;
    private final List<Node> mNodes;

    NodeList(Session session, List<Node> nodes) {
        mSession = session;
        mNodes = nodes;
    }

    public int getSize() {
        return mNodes.size();
    }

    /**
     * Always ok: an index outside 0..getSize()-1 throws from List.get rather than returning an
     * error.
     */
    public Result<Node, PicasaErr> get(int index) {
        return Result.ok(mNodes.get(index));
    }

    public JSONObject toJson() {
        JSONArray nodes = new JSONArray();
        for (Node node : mNodes) {
            nodes.put(node.toJson());
        }
        JSONObject json = new JSONObject();
        json.put("nodes", nodes);
        return json;
    }

    /**
     * Expects the "nodes" array that toJson writes and keeps its order.
     */
    public static NodeList fromJson(Session session, JSONObject json) {
        JSONArray array = json.getJSONArray("nodes");
        List<Node> nodes = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            nodes.add(Node.fromJson(session, array.getJSONObject(i)));
        }
        return new NodeList(session, nodes);
    }
}
