/*
 * Project-level values are stored as small UTF-8 text files under "meta/<key>" in the project's
 * data. The write methods turn each value into text: articles by toString, dependencies as
 * serializer JSON, the paper type by enum name, the remote id as is, the store location as XML.
 * getDefaultIndex declares one reader per key. Each reader goes through read, parses the text back
 * into its field type and adds it to the index entry with put. A key that has no file adds no
 * field, so older projects still index.
 */
package de.brilaro.cewe.project;

import de.brilaro.cewe.wdyppm.v1.DTDependencies;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.WorkspaceIndexBuilder;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTOBuilder;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

/**
 * The project values of the workspace index beyond those every entry has: the ordered articles,
 * the needed downloadable content, the photo paper, the id of the cloud copy, the Picasa
 * migration and the store of the pickup. Each is kept in the project's "meta" folder.
 */
public final class CWProjectIndex {

	/**
	 * Relative to the root of the project's data; each KEY_ constant is the name of one file in
	 * this folder.
	 */
	static final Path META = Path.create("meta");
	static final String KEY_ARTICLES = "articles";
	static final String KEY_DEPENDENCIES = "dependencies";
	static final String KEY_PHOTO_PAPER_TYPE = "photoPaperType";
	static final String KEY_REMOTE_PROJECT_ID = "remoteProjectId";
	static final String KEY_PICASA_URIS_MIGRATED = "picasaUrisMigrated";
	static final String KEY_STORE_LOCATION = "storeLocation";

	private CWProjectIndex() {
	}

	/**
	 * The index the workspace screens list the projects from; a value a project has not written
	 * is left out of its entry.
	 */
	public static WorkspaceIndexBuilder.WorkspaceIndexDefinition getDefaultIndex(String id) {
		// Each add parses the text form that the matching write method produces; the Picasa value
		// is parsed as a decimal long, e.g. "1234" becomes 1234L.
		return WorkspaceIndexBuilder.declare(id)
				.add((prj, entry) -> read(prj, KEY_ARTICLES).ifOk(o -> put(entry, DTArticles.class, o.isEmpty() ? null : new DTArticles(DTArticles.CWArticles.parse(o.get())))))
				.add((prj, entry) -> read(prj, KEY_DEPENDENCIES).ifOk(o -> put(entry, DTDependencies.class, o.isEmpty() ? null : (DTDependencies) DTDependencies.serializer().read(new JSONObject(o.get())))))
				.add((prj, entry) -> read(prj, KEY_PHOTO_PAPER_TYPE).ifOk(o -> put(entry, DTPhotoPaperType.class, o.isEmpty() ? null : new DTPhotoPaperType(DTPhotoPaperType.PhotoPaperType.valueOf(o.get())))))
				.add((prj, entry) -> read(prj, KEY_REMOTE_PROJECT_ID).ifOk(o -> put(entry, DTRemoteProjectId.class, o.isEmpty() ? null : new DTRemoteProjectId(o.get()))))
				.add((prj, entry) -> read(prj, KEY_PICASA_URIS_MIGRATED).ifOk(o -> put(entry, DTPicasaUrisMigrated.class, o.isEmpty() ? null : new DTPicasaUrisMigrated(Long.parseLong(o.get())))))
				.add((prj, entry) -> read(prj, KEY_STORE_LOCATION).ifOk(o -> {
					// An absent store location adds nothing and still counts as success for this
					// reader.
					if (o.isEmpty()) {
						return Result.none();
					}
					// XML loading and unmarshalling may throw; the exception becomes a DSErr
					// result for this reader instead of escaping the lambda.
					try {
						StoreLocation loc = new XMLUnmarshaller().unmarshal(XMLHelper.load(o.get()).getDocumentElement(), StoreLocation.class);
						return put(entry, DTStoreLocation.class, new DTStoreLocation(loc));
					} catch (Exception e) {
						return Result.err(DSErr.auto(e));
					}
				}))
				.create();
	}

	/**
	 * A null value adds no field. The result is always ok, so it can close an ifOk chain.
	 */
	private static <T extends std.datasource.abstractions.dao.Field> Result<None, DSErr> put(DTOBuilder entry, Class<T> clazz, T value) {
		if (value != null) {
			entry.put(clazz, value);
		}
		return Result.none();
	}

	public static Result<None, DSErr> writeProjectArticles(DataSourceTransaction t, DTArticles articles) {
		// The index reads this text back with DTArticles.CWArticles.parse, so both must agree on
		// the format.
		return write(t, KEY_ARTICLES, articles.getValue().toString());
	}

	public static Result<None, DSErr> writeProjectDependencies(DataSourceTransaction t, DTDependencies dependencies) {
		JSONObject jo = new JSONObject();
		// The serializer fills jo; getDefaultIndex reads the JSON back with the same serializer.
		DTDependencies.serializer().write(dependencies, jo);
		return write(t, KEY_DEPENDENCIES, jo.toString());
	}

	public static Result<None, DSErr> writeProjectPhotoPaperType(DataSourceTransaction t, DTPhotoPaperType.PhotoPaperType paperType) {
		// Read back with valueOf, so stored text matches only while the constant keeps its name.
		return write(t, KEY_PHOTO_PAPER_TYPE, paperType.name());
	}

	public static Result<None, DSErr> writeRemoteProjectId(DataSourceTransaction t, String remoteId) {
		return write(t, KEY_REMOTE_PROJECT_ID, remoteId);
	}

	public static Result<None, DSErr> writeStoreLocation(DataSourceTransaction t, StoreLocation storeLocation) {
		try {
			return write(t, KEY_STORE_LOCATION, XMLHelper.transform(new XMLMarshaller().marshal(storeLocation)));
		} catch (Exception e) {
			return Result.err(DSErr.auto(e));
		}
	}

	static Result<None, DSErr> write(DataSourceTransaction t, String key, String value) {
		// The folder is made first, so the write also works for a project that has no meta folder
		// yet.
		return DS.mkdirs(t, META).ifOk(n -> DS.writeUTF8(t, Path.createChild(META, key), value));
	}

	/**
	 * The value, none if the project has not written it.
	 */
	static Result<Optional<String>, DSErr> read(DataSourceTransaction t, String key) {
		// Checking existence first makes an absent key ok(none) rather than a read error.
		Path p = Path.createChild(META, key);
		// The text is trimmed, e.g. " 42\n" becomes "42", so parsers such as Long.parseLong get no
		// stray whitespace.
		return DS.exists(t, p).ifOk(exists -> exists
				? DS.readText(t, p, "UTF-8").map(v -> Optional.some(v.trim()))
				: Result.ok(Optional.<String>none()));
	}
}
