/*
 * DTOFactory converts DTOs to JSON and back through one serializer per field class, each owning a
 * single JSON member. A single shared instance registers the built-in field kinds in its
 * constructor, and further kinds can be added later. toJson writes the data source id and then
 * every field that has a serializer and holds a value. fromJson lets every registered serializer
 * look for its member and builds a DTO from those it finds. A round trip therefore drops fields
 * with no serializer and fields that hold an error.
 */
package std.datasource;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.brilaro.core.json.JSONObject;

import std.Function;
import std.Result;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTCreatedAt;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTHashMD5;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Writes DTOs as JSON and reads them back. Each field kind has a serializer that owns one member
 * of the JSON object; fields without a serializer are left out. Data sources register serializers
 * for fields of their own.
 */
public final class DTOFactory {

	/**
	 * This key differs from every built-in field name, so the data source id never collides with a
	 * field member.
	 */
	private static final String DATA_SOURCE_ID = "$dataSourceId";
	/**
	 * The instance is created eagerly when the class loads, so all built-in serializers are in
	 * place before getFactory first returns.
	 */
	private static final DTOFactory sFactory = new DTOFactory();

	/**
	 * The concurrent map lets registerSerializer and lookups run on different threads without
	 * outside locking. It rejects null keys, so a serializer whose getType returns null fails on
	 * registration.
	 */
	private final Map<Class<?>, DTOJSONSerializer<?>> mSerializers = new ConcurrentHashMap<>();

	private DTOFactory () {
		// Ids are written with toString and read back with Id.parse, so a round trip relies on
		// toString producing text that parses to an equal id.
		registerSerializer(new AbsDTOJS<DTId>(DTId.class, "id", (String s) -> new DTId(Id.parse(s).get())) {
			@Override
			public void write (DTId field, JSONObject json) {
				json.put(getFieldName(), field.getValue().toString());
			}
		});
		registerSerializer(new AbsDTOJS<DTParentId>(DTParentId.class, "parentId", (String s) -> new DTParentId(Id.parse(s).get())) {
			@Override
			public void write (DTParentId field, JSONObject json) {
				json.put(getFieldName(), field.getValue().toString());
			}
		});
		registerSerializer(new AbsDTOJS<DTPath>(DTPath.class, "path", (String s) -> new DTPath(Path.parse(s).get())) {
			@Override
			public void write (DTPath field, JSONObject json) {
				json.put(getFieldName(), field.getValue().toString());
			}
		});
		registerSerializer(new AbsDTOJS<DTParentPath>(DTParentPath.class, "parentPath", (String s) -> new DTParentPath(Path.parse(s).get())) {
			@Override
			public void write (DTParentPath field, JSONObject json) {
				json.put(getFieldName(), field.getValue().toString());
			}
		});
		// The absolute path is stored, so reading it back yields a File that does not depend on
		// the working directory.
		registerSerializer(new AbsDTOJS<DTLocalFile>(DTLocalFile.class, "localFile", (String s) -> new DTLocalFile(new File(s))) {
			@Override
			public void write (DTLocalFile field, JSONObject json) {
				json.put(getFieldName(), field.getValue().getAbsolutePath());
			}
		});
		// Enum values are stored by constant name and read back with valueOf, which throws
		// IllegalArgumentException for an unknown name. Renaming a constant therefore breaks
		// reading JSON written earlier.
		registerSerializer(new AbsDTOJS<DTEntryType>(DTEntryType.class, "entryType", (String s) -> new DTEntryType(DTEntryType.EntryType.valueOf(s))) {
			@Override
			public void write (DTEntryType field, JSONObject json) {
				json.put(getFieldName(), field.getValue().name());
			}
		});
		registerSerializer(new AbsDTOJS<DTMimeType>(DTMimeType.class, "mimeType", (String s) -> new DTMimeType(DTMimeType.MimeType.valueOf(s))) {
			@Override
			public void write (DTMimeType field, JSONObject json) {
				json.put(getFieldName(), field.getValue().name());
			}
		});
		// These anonymous subclasses override nothing, so the inherited write stores the field
		// value as it is. Here that value is a string.
		registerSerializer(new AbsDTOJS<DTDisplayName>(DTDisplayName.class, "displayName", (String s) -> new DTDisplayName(s)) {
		});
		registerSerializer(new AbsDTOJS<DTRevision>(DTRevision.class, "revision", (String s) -> new DTRevision(s)) {
		});
		registerSerializer(new AbsDTOJS<DTHashMD5>(DTHashMD5.class, "md5", (String s) -> new DTHashMD5(s)) {
		});
		// The factory accepts any Number and takes longValue, so whatever numeric type the JSON
		// object returns becomes a long. For example, a stored 5 reads back as 5L.
		registerSerializer(new AbsDTOJS<DTLastMod>(DTLastMod.class, "lastMod", (Number n) -> new DTLastMod(n.longValue())) {
		});
		registerSerializer(new AbsDTOJS<DTCreatedAt>(DTCreatedAt.class, "createdAt", (Number n) -> new DTCreatedAt(n.longValue())) {
		});
		registerSerializer(new AbsDTOJS<DTTakenAt>(DTTakenAt.class, "takenAt", (Number n) -> new DTTakenAt(n.longValue())) {
		});
		registerSerializer(new AbsDTOJS<DTBlobSize>(DTBlobSize.class, "blobSize", (Number n) -> new DTBlobSize(n.longValue())) {
		});
	}

	public static DTOFactory getFactory () {
		return sFactory;
	}

	/**
	 * A later serializer of the same field kind replaces the earlier one.
	 */
	public void registerSerializer (DTOJSONSerializer<?> serializer) {
		// Registering a second serializer for DTLastMod replaces the built-in one, for both
		// writing and reading.
		mSerializers.put(serializer.getType(), serializer);
	}

	@SuppressWarnings("unchecked")
	public JSONObject toJson (DTO dto) {
		JSONObject json = new JSONObject();
		json.put(DATA_SOURCE_ID, dto.getDataSourceId());
		for (Map.Entry<Class<? extends Field>, Result<? extends Field, DSErr>> e : dto.getInternalFields().entrySet()) {
			DTOJSONSerializer<Field> serializer = (DTOJSONSerializer<Field>) mSerializers.get(e.getKey());
			// Only fields whose Result holds a value are written; fields held as errors and field
			// kinds without a serializer are skipped silently.
			if (serializer != null && e.getValue().isOk()) serializer.write(e.getValue().get(), json);
		}
		return json;
	}

	@SuppressWarnings("unchecked")
	public DTO fromJson (JSONObject json) {
		// A JSON object without the id member produces a DTO whose data source id is the empty
		// string.
		DTOBuilder b = DTOBuilder.define(json.optString(DATA_SOURCE_ID, ""));
		for (DTOJSONSerializer<?> serializer : mSerializers.values()) {
			Field field = serializer.read(json);
			// A serializer returns null when its member is absent or JSON null, and such fields
			// are not put.
			if (field != null) b.put((Class<Field>) serializer.getType(), field);
		}
		return b.create();
	}

	/**
	 * Writes and reads one field kind.
	 */
	public interface DTOJSONSerializer<T extends Field> {
		Class<T> getType ();

		/**
		 * Makes the field from its value.
		 */
		Function getFactory ();

		/**
		 * The field, or null if the JSON does not carry it.
		 */
		T read (JSONObject json);

		void write (T field, JSONObject json);

		String getFieldName ();
	}

	/**
	 * A serializer whose JSON member is the field's value as it is (a string or a number).
	 */
	public abstract static class AbsDTOJS<T extends Field> implements DTOJSONSerializer<T> {
		private final Class<T> mType;
		private final String mFieldName;
		/**
		 * The factory takes the raw JSON value and returns the field; its input type is erased
		 * here and cast back in read.
		 */
		private final Function<T, ?> mFactory;

		@SuppressWarnings("unchecked")
		public <V> AbsDTOJS (Class<T> type, String fieldName, Function<T, V> factory) {
			mType = type;
			mFieldName = fieldName;
			mFactory = (Function<T, ?>) factory;
		}

		@Override
		public Class<T> getType () {
			return mType;
		}

		@Override
		public Function getFactory () {
			return mFactory;
		}

		@Override
		public String getFieldName () {
			return mFieldName;
		}

		@Override
		@SuppressWarnings("unchecked")
		public T read (JSONObject json) {
			// An absent member and an explicit JSON null are treated alike: both give null, so
			// fromJson leaves the field out.
			if (!json.has(mFieldName) || json.isNull(mFieldName)) return null;
			// The raw value is passed to the factory unchecked. If the JSON holds the wrong kind,
			// for example a string under "lastMod" where the factory expects a Number, the call
			// fails with a ClassCastException.
			return ((Function<T, Object>) mFactory).apply(json.get(mFieldName));
		}

		@Override
		public void write (T field, JSONObject json) {
			// This default stores the field value unchanged. Serializers for ids, paths, files and
			// enums override it to write a string form that their factory can parse.
			json.put(mFieldName, field.getValue());
		}
	}
}
