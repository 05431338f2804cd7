package de.brilaro.googlephotosmigration;

import com.google.gson.reflect.TypeToken;

import de.brilaro.google.GoogleClient;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import std.Err;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;

/**
 * Maps the ids of Picasa photos (which the projects still name) to the Google Photos media items
 * that replaced them: a photo is the item of the same file name in the album of the same title.
 * Both sides are gathered once through the pool's "picasa" and "googlephotos" sources and kept
 * as JSON files in the folder, so the mapping survives the old service.
 */
public class PicasaToGooglePhotosMapper {

	private static final String GOOGLE_PHOTOS = "googlephotos";

	private final File mPicasaFile;
	private final File mGooglePhotosFile;
	private final DataSourcePool mPool;
	private Map<String, PicasaPath> mPicasaPaths;
	private Map<String, String> mGooglePhotosPaths;

	public PicasaToGooglePhotosMapper(File dir, DataSourcePool pool) {
		mPicasaFile = new File(dir, "picasaPaths.json");
		mGooglePhotosFile = new File(dir, "googlePhotosPaths.json");
		mPool = pool;
	}

	static String key(String album, String fileName) {
		return album + "/" + fileName;
	}

	/**
	 * Reads what earlier runs gathered.
	 */
	public synchronized void init() {
		mPicasaPaths = read(mPicasaFile, new TypeToken<LinkedHashMap<String, PicasaPath>>() {
		});
		mGooglePhotosPaths = read(mGooglePhotosFile, new TypeToken<HashMap<String, String>>() {
		});
	}

	private static <T> T read(File f, TypeToken<T> type) {
		if (!f.isFile()) {
			return null;
		}
		try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
			return GoogleClient.gson().fromJson(r, type.getType());
		} catch (IOException | RuntimeException e) {
			// unreadable: gathered again
			return null;
		}
	}

	private static void write(File f, Object o) throws IOException {
		File tmp = new File(f.getPath() + ".tmp");
		try (Writer w = Files.newBufferedWriter(tmp.toPath(), StandardCharsets.UTF_8)) {
			GoogleClient.gson().toJson(o, w);
		}
		if (!tmp.renameTo(f)) {
			throw new IOException("cannot write " + f);
		}
	}

	public synchronized boolean hasPicasaPaths() {
		return mPicasaPaths != null;
	}

	public synchronized boolean hasGooglePhotosPaths() {
		return mGooglePhotosPaths != null;
	}

	/**
	 * Whether both sides are gathered, so ids can be mapped.
	 */
	public synchronized boolean canMap() {
		return hasPicasaPaths() && hasGooglePhotosPaths();
	}

	/**
	 * The album title and file name of each Picasa photo of the list, read from Picasa; a photo
	 * Picasa can't tell about gets no path.
	 */
	public void gatherPicasaPaths(List<Id> requiredImages) throws Exception {
		Map<String, PicasaPath> paths = new LinkedHashMap<>();
		Map<Id, String> albums = new HashMap<>();
		for (Id id : requiredImages) {
			DTO photo = DS.get(mPool, id).getOrNull();
			if (photo == null) {
				continue;
			}
			Id parent = photo.get(DTParentId.class).getOrNull();
			String name = photo.get(DTDisplayName.class).getOrNull();
			if (parent == null || name == null) {
				continue;
			}
			String album = albums.get(parent);
			if (album == null) {
				DTO a = DS.get(mPool, parent).getOrNull();
				album = a == null ? null : a.get(DTDisplayName.class).getOrNull();
				if (album == null) {
					continue;
				}
				albums.put(parent, album);
			}
			paths.put(id.toString(), new PicasaPath(id, album, name));
		}
		synchronized (this) {
			if (mGooglePhotosPaths != null) {
				match(paths.values(), mGooglePhotosPaths);
			}
			write(mPicasaFile, paths);
			mPicasaPaths = paths;
		}
	}

	/**
	 * The media items of all Google Photos albums by album title and file name.
	 */
	public void gatherGooglePhotosPaths() throws Exception {
		Map<String, String> items = new HashMap<>();
		for (DTO album : DS.list(mPool, Id.createEmpty(GOOGLE_PHOTOS)).getOrThrow(Err::asException)) {
			if (album.get(DTEntryType.class).getOrNull() != DTEntryType.EntryType.Directory) {
				continue;
			}
			String title = album.get(DTDisplayName.class).getOrNull();
			Id albumId = album.get(DTId.class).getOrThrow(Err::asException);
			for (DTO item : DS.list(mPool, albumId).getOrThrow(Err::asException)) {
				String name = item.get(DTDisplayName.class).getOrNull();
				Id itemId = item.get(DTId.class).getOrNull();
				// the first item of a name in an album wins
				if (name != null && itemId != null) {
					items.putIfAbsent(key(title, name), itemId.toString());
				}
			}
		}
		synchronized (this) {
			if (mPicasaPaths != null) {
				match(mPicasaPaths.values(), items);
				write(mPicasaFile, mPicasaPaths);
			}
			write(mGooglePhotosFile, items);
			mGooglePhotosPaths = items;
		}
	}

	private static void match(Iterable<PicasaPath> paths, Map<String, String> items) {
		for (PicasaPath p : paths) {
			String item = items.get(p.getKey());
			p.setGooglePhotosId(item == null ? null : Id.parse(item).get());
		}
	}

	/**
	 * The gathered path of the Picasa photo, null when none is known.
	 */
	public synchronized PicasaPath getPicasaPath(Id picasaId) {
		return mPicasaPaths == null ? null : mPicasaPaths.get(picasaId.toString());
	}
}
