package de.brilaro.googlephotosmigration;

import std.datasource.abstractions.dao.Id;

/**
 * Where a Picasa photo was: its album's title and its file name; and the Google Photos media item
 * found at the same place, null while none is known.
 */
public class PicasaPath {

	private final String picasaId;
	private final String album;
	private final String fileName;
	private String googlePhotosId;

	public PicasaPath(Id picasaId, String album, String fileName) {
		this.picasaId = picasaId.toString();
		this.album = album;
		this.fileName = fileName;
	}

	public Id getPicasaId() {
		return Id.parse(picasaId).get();
	}

	public String getAlbum() {
		return album;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * The key both services share for the photo: album title and file name.
	 */
	String getKey() {
		return PicasaToGooglePhotosMapper.key(album, fileName);
	}

	public Id getGooglePhotosId() {
		return googlePhotosId == null ? null : Id.parse(googlePhotosId).get();
	}

	void setGooglePhotosId(Id googlePhotosId) {
		this.googlePhotosId = googlePhotosId == null ? null : googlePhotosId.toString();
	}
}
