package de.brilaro.picasa;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import std.Result;

/**
 * The root feed or an album; its entries are its children.
 */
public class Folder extends Node {

    /**
     * Entries asked for per further page of an album.
     */
    private static final int PAGE_SIZE = 50;

    Folder(Session session, JSONObject o, String requestUrl) {
        super(session, o, requestUrl);
    }

    /**
     * The entries of this feed. An album names its photo count; entries beyond the ones in this
     * feed are fetched page by page from the album's feed.
     */
    public Result<NodeList, PicasaErr> getChildren() {
        List<Node> children = new ArrayList<>();
        addEntries(getJson(), children);

        int total = getSession().parseIntOpt(text(getJson(), "gphoto$numphotos"), children.size());
        String feed = getFeedLink();
        while (children.size() < total && feed != null) {
            Result<Node, PicasaErr> page = getSession().getNode(feed + "?alt=json", getKind(), children.size() + 1, PAGE_SIZE);
            if (page.hasErr()) {
                return Result.err(page.getErr());
            }
            int before = children.size();
            addEntries(((Folder) page.get()).getJson(), children);
            if (children.size() == before) {
                break;
            }
        }
        return Result.ok(new NodeList(getSession(), children));
    }

    private void addEntries(JSONObject feed, List<Node> children) {
        JSONArray entries = feed.optJSONArray("entry");
        if (entries == null) {
            return;
        }
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String link = feedLink(entry);
            children.add(create(getSession(), entry, link == null ? null : link + "?alt=json"));
        }
    }

    @Override
    public String toString() {
        return "Folder{} " + super.toString();
    }
}
