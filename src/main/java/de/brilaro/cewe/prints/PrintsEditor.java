/*
 * Holds a PrintCollection and the resources it was created with, edits the collection in place,
 * and offers grouping views of it. It also converts the collection to and from a versioned JSON
 * object stored at prints.json in a project transaction. load parses that file into a new editor.
 * save is static and writes any collection, so callers pass getModel(). wrap keeps the caller's
 * collection reference, so edits show up there too.
 */
package de.brilaro.cewe.prints;

import de.brilaro.cewe.prints.model.LastUsedSettings;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintAspectRatio;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.property.Properties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Edits the print collection of a prints project and reads and writes it, as json, in the
 * project's data ("prints.json", version 2 of the prints format).
 */
public class PrintsEditor {

	public static final Path PRINTS_JSON = Path.create("prints.json");
	/**
	 * Written as "version" by toJson; fromJson does not read it.
	 */
	private static final int VERSION = 2;

	private final CWResources mResources;
	private final PrintCollection mModel;

	private PrintsEditor(CWResources resources, PrintCollection model) {
		mResources = resources;
		mModel = model;
	}

	public static PrintsEditor wrap(CWResources resources, PrintCollection model) {
		return new PrintsEditor(resources, model);
	}

	/**
	 * A new collection with one print of each photo, of the article, one copy each; the article,
	 * the quantity and the aspect ratio become the last used settings.
	 */
	public static PrintsEditor createNew(CWResources resources, List<Id> photos, String articleId, PrintAspectRatio aspectRatio) {
		// With an empty photo list this yields a collection that has settings but no prints.
		PrintCollection model = Properties.create(PrintCollection.class);
		LastUsedSettings settings = Properties.create(LastUsedSettings.class);
		settings.defaultArticleId().set(articleId);
		settings.defaultQuantity().set(1);
		settings.defaultAspectRatio().set(aspectRatio);
		model.lastUsedSettings().set(settings);
		PrintsEditor editor = new PrintsEditor(resources, model);
		for (Id photo : photos) {
			// Each photo gets one print; a photo listed twice gets two prints, each with its own
			// id.
			editor.addPrint(photo, articleId, 1, aspectRatio);
		}
		return editor;
	}

	public static Result<PrintsEditor, DSErr> load(CWResources resources, DataSourceTransaction txn) {
		// A read failure passes through as its DSErr, and malformed JSON is turned into a DSErr as
		// well.
		return DS.readUTF8(txn, PRINTS_JSON).ifOk(text -> {
			try {
				return Result.ok(new PrintsEditor(resources, fromJson(new JSONObject(text))));
			} catch (JSONException e) {
				return Result.err(DSErr.auto(e));
			}
		});
	}

	/**
	 * Replaces prints.json with the serialized collection.
	 */
	public static Result<None, DSErr> save(PrintCollection model, DataSourceTransaction txn) {
		try {
			return DS.writeUTF8(txn, PRINTS_JSON, toJson(model).toString());
		} catch (JSONException e) {
			return Result.err(DSErr.auto(e));
		}
	}

	public PrintCollection getModel() {
		return mModel;
	}

	public CWResources getResources() {
		return mResources;
	}

	public Print addPrint(Id photo, String articleId, Integer quantity, PrintAspectRatio aspectRatio) {
		Print print = Properties.create(Print.class);
		// A random UUID keeps prints of the same photo and article distinct.
		print.id().set(UUID.randomUUID().toString());
		print.resource().set(photo);
		print.articleId().set(articleId);
		print.quantity().set(quantity);
		print.aspectRatio().set(aspectRatio);
		mModel.prints().add(print);
		return print;
	}

	/**
	 * Removes all prints of the photo.
	 */
	public void removePrints(Id photo) {
		// photo must not be null; prints without a resource never match.
		mModel.prints().removeIf(p -> photo.equals(p.resource().get()));
	}

	/**
	 * The prints by their article, in the order the articles first appear.
	 */
	public Map<String, List<Print>> groupByArticleId() {
		Map<String, List<Print>> res = new LinkedHashMap<>();
		for (Print print : mModel.prints()) {
			// Prints without an article id are grouped under a null key, which LinkedHashMap
			// allows.
			res.computeIfAbsent(print.articleId().get(), k -> new ArrayList<>()).add(print);
		}
		return res;
	}

	/**
	 * The prints by their photo, in the order the photos first appear.
	 */
	public Map<Id, List<Print>> groupById() {
		Map<Id, List<Print>> res = new LinkedHashMap<>();
		for (Print print : mModel.prints()) {
			// Prints without a resource are grouped under a null key.
			res.computeIfAbsent(print.resource().get(), k -> new ArrayList<>()).add(print);
		}
		return res;
	}

	static JSONObject toJson(PrintCollection model) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("version", VERSION);
		JSONArray prints = new JSONArray();
		for (Print print : model.prints()) {
			JSONObject p = new JSONObject();
			p.put("id", print.id().get());
			if (print.resource().isPresent()) {
				p.put("resource", print.resource().get().toJson());
			}
			p.put("articleId", print.articleId().get());
			p.put("quantity", print.quantity().get());
			if (print.aspectRatio().isPresent()) {
				// Stored by enum name and read back with valueOf, so a stored name must match a
				// constant exactly.
				p.put("aspectRatio", print.aspectRatio().get().name());
			}
			if (print.matrix().isPresent()) {
				JSONArray m = new JSONArray();
				for (float v : print.matrix().get()) {
					// Values are widened to double for JSON and narrowed back to float in
					// fromJson, so each value reads back as the same float.
					m.put((double) v);
				}
				p.put("matrix", m);
			}
			prints.put(p);
		}
		o.put("prints", prints);
		if (model.lastUsedSettings().isPresent()) {
			LastUsedSettings s = model.lastUsedSettings().get();
			JSONObject settings = new JSONObject();
			settings.put("defaultArticleId", s.defaultArticleId().get());
			settings.put("defaultQuantity", s.defaultQuantity().get());
			if (s.defaultAspectRatio().isPresent()) {
				settings.put("defaultAspectRatio", s.defaultAspectRatio().get().name());
			}
			o.put("lastUsedSettings", settings);
		}
		return o;
	}

	static PrintCollection fromJson(JSONObject o) throws JSONException {
		PrintCollection model = Properties.create(PrintCollection.class);
		// "prints" is required; if it is absent, getJSONArray throws JSONException, which load
		// turns into a DSErr.
		JSONArray prints = o.getJSONArray("prints");
		for (int i = 0; i < prints.length(); i++) {
			JSONObject p = prints.getJSONObject(i);
			Print print = Properties.create(Print.class);
			print.id().set(p.getString("id"));
			if (p.has("resource")) {
				print.resource().set(Id.parse(p.getString("resource")).get());
			}
			print.articleId().set(p.optString("articleId", null));
			// A missing quantity reads as 1. For example, {"id":"a"} gives quantity 1, a null
			// article id and no resource.
			print.quantity().set(p.optInt("quantity", 1));
			if (p.has("aspectRatio")) {
				print.aspectRatio().set(PrintAspectRatio.valueOf(p.getString("aspectRatio")));
			}
			JSONArray m = p.optJSONArray("matrix");
			if (m != null) {
				// The array length is taken from the file as it is, with no check that it holds 9
				// values.
				float[] matrix = new float[m.length()];
				for (int j = 0; j < matrix.length; j++) {
					matrix[j] = (float) m.getDouble(j);
				}
				print.matrix().set(matrix);
			}
			model.prints().add(print);
		}
		// lastUsedSettings is optional; when it is absent, the model's setting stays unset.
		JSONObject s = o.optJSONObject("lastUsedSettings");
		if (s != null) {
			LastUsedSettings settings = Properties.create(LastUsedSettings.class);
			settings.defaultArticleId().set(s.optString("defaultArticleId", null));
			settings.defaultQuantity().set(s.optInt("defaultQuantity", 1));
			if (s.has("defaultAspectRatio")) {
				settings.defaultAspectRatio().set(PrintAspectRatio.valueOf(s.getString("defaultAspectRatio")));
			}
			model.lastUsedSettings().set(settings);
		}
		return model;
	}
}
