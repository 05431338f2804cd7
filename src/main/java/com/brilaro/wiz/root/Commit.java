package com.brilaro.wiz.root;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * A state of a branch: every entry's path with the hash of its blob. Its hash is taken over that
 * listing, so equal states have equal hashes.
 */
public final class Commit {

	private final String mHash;
	private final Map<String, String> mTree;

	public Commit(Map<String, String> tree) {
		mTree = Collections.unmodifiableMap(new TreeMap<>(tree));
		MessageDigest md = sha1();
		for (Map.Entry<String, String> e : mTree.entrySet()) {
			md.update((e.getKey() + '\0' + e.getValue() + '\n').getBytes(StandardCharsets.UTF_8));
		}
		mHash = hex(md.digest());
	}

	public String getHash() {
		return mHash;
	}

	/**
	 * Path -> blob hash.
	 */
	public Map<String, String> getTree() {
		return mTree;
	}

	public static MessageDigest sha1() {
		try {
			return MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String hex(byte[] digest) {
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return "Commit{" + mHash + ", " + mTree.size() + " entries}";
	}
}
