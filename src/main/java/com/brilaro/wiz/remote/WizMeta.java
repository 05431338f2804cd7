/*
 * Holds what a remote repository records: heads naming commit hashes, the commits by hash, and the
 * packs. It converts this to and from UTF-8 JSON. setHead replaces a branch's head and prunes
 * commits that no head points at; addPack ignores a pack whose id is already present. toBytes
 * writes the heads as name/commit pairs, the commits as hash to tree objects, and the packs with
 * id, size and blob hashes; fromBytes reads the same shape.
 */
package com.brilaro.wiz.remote;

import com.brilaro.wiz.root.Commit;
import com.brilaro.wiz.root.Head;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a remote repository holds: the heads of its branches, the commits they point at and its
 * packs. It is kept as JSON next to the packs.
 */
public final class WizMeta {

	/**
	 * Kept in list order; getHead returns the first head whose name matches.
	 */
	private final List<Head> mHeads = new ArrayList<>();
	private final Map<String, Commit> mCommits = new HashMap<>();
	private final List<WizPackFile> mPacks = new ArrayList<>();

	public WizMeta() {
	}

	public List<Head> getHeads() {
		return mHeads;
	}

	public Head getHead(String branch) {
		for (Head h : mHeads) {
			if (h.getName().equals(branch)) {
				return h;
			}
		}
		return null;
	}

	public Commit getCommit(String hash) {
		return mCommits.get(hash);
	}

	public List<WizPackFile> getPacks() {
		return mPacks;
	}

	/**
	 * Points the branch at the commit; commits no head points at any more are dropped.
	 */
	public void setHead(String branch, Commit commit) {
		Head old = getHead(branch);
		if (old != null) {
			mHeads.remove(old);
		}
		// The new head goes to the end of the list, so the order of the heads changes with each
		// update.
		mHeads.add(new Head(branch, commit.getHash()));
		mCommits.put(commit.getHash(), commit);
		// Example of the pruning: with heads a->X and b->Y, moving b to Z keeps X and Z and drops
		// Y, unless a also points at Y.
		List<String> used = new ArrayList<>();
		for (Head h : mHeads) {
			used.add(h.getCommit());
		}
		mCommits.keySet().retainAll(used);
	}

	public void addPack(WizPackFile pack) {
		// Packs are equal by id only, so re-adding a pack with a different size or blob list
		// leaves the stored one.
		if (!mPacks.contains(pack)) {
			mPacks.add(pack);
		}
	}

	public byte[] toBytes() {
		JSONObject json = new JSONObject();
		JSONArray heads = new JSONArray();
		for (Head h : mHeads) {
			heads.put(new JSONObject().put("name", h.getName()).put("commit", h.getCommit()));
		}
		JSONObject commits = new JSONObject();
		for (Commit c : mCommits.values()) {
			JSONObject tree = new JSONObject();
			for (Map.Entry<String, String> e : c.getTree().entrySet()) {
				tree.put(e.getKey(), e.getValue());
			}
			commits.put(c.getHash(), tree);
		}
		JSONArray packs = new JSONArray();
		for (WizPackFile p : mPacks) {
			JSONArray blobs = new JSONArray();
			for (String b : p.getBlobs()) {
				blobs.put(b);
			}
			packs.put(new JSONObject().put("id", p.getId()).put("size", p.getSize()).put("blobs", blobs));
		}
		json.put("heads", heads).put("commits", commits).put("packs", packs);
		return json.toString().getBytes(StandardCharsets.UTF_8);
	}

	public static WizMeta fromBytes(byte[] data) {
		JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
		WizMeta meta = new WizMeta();
		JSONObject commits = json.getJSONObject("commits");
		for (String hash : commits.keySet()) {
			JSONObject tree = commits.getJSONObject(hash);
			Map<String, String> entries = new HashMap<>();
			for (String path : tree.keySet()) {
				entries.put(path, tree.getString(path));
			}
			// The JSON key is not used as the hash: the commit hashes its own tree and is filed
			// under that result.
			Commit c = new Commit(entries);
			meta.mCommits.put(c.getHash(), c);
		}
		JSONArray heads = json.getJSONArray("heads");
		for (int i = 0; i < heads.length(); i++) {
			meta.mHeads.add(new Head(heads.getJSONObject(i).getString("name"), heads.getJSONObject(i).getString("commit")));
		}
		JSONArray packs = json.getJSONArray("packs");
		for (int i = 0; i < packs.length(); i++) {
			JSONObject p = packs.getJSONObject(i);
			JSONArray b = p.getJSONArray("blobs");
			List<String> blobs = new ArrayList<>();
			for (int j = 0; j < b.length(); j++) {
				blobs.add(b.getString(j));
			}
			meta.mPacks.add(new WizPackFile(p.getString("id"), p.getLong("size"), blobs));
		}
		return meta;
	}
}
