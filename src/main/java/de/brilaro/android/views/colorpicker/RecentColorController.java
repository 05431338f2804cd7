package de.brilaro.android.views.colorpicker;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Path;

/**
 * The colors used last (newest first), kept as a JSON array in a file of a data source (e.g. the
 * project's data).
 */
public class RecentColorController {
	/** how many colors are kept */
	public static final int MAX_COLORS = 10;

	private final DataSource mData;
	private final Path mFile;
	private List<Integer> mColors;

	public RecentColorController(DataSource data, Path file) {
		mData = data;
		mFile = file;
	}

	/** @return the recent colors, newest first */
	public synchronized List<Integer> getColors() {
		return Collections.unmodifiableList(new ArrayList<>(load()));
	}

	/** Puts the color first (once) and saves the list. */
	public synchronized void addColor(int color) {
		final List<Integer> colors = load();
		colors.remove(Integer.valueOf(color));
		colors.add(0, color);
		while (colors.size() > MAX_COLORS) {
			colors.remove(colors.size() - 1);
		}
		final JSONArray json = new JSONArray();
		for (int c : colors) {
			json.put(c);
		}
		DS.writeUTF8(mData, mFile, json.toString()).logErr();
	}

	private List<Integer> load() {
		if (mColors == null) {
			mColors = new ArrayList<>();
			final Result<String, DSErr> text = DS.readUTF8(mData, mFile);
			if (text.isOk()) {
				try {
					final JSONArray json = new JSONArray(text.get());
					for (int i = 0; i < json.length() && i < MAX_COLORS; i++) {
						mColors.add(json.getInt(i));
					}
				} catch (JSONException e) {
					// a broken file starts a new list
					mColors.clear();
				}
			}
		}
		return mColors;
	}
}
