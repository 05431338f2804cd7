package de.brilaro.cewe.cmp2.projects.files;

/**
 * A file to add to a cloud project: its title, content type, format, version and byte size.
 */
public class CMPNewFile {

	private final String mTitle;
	private final String mContentType;
	private final String mFormat;
	private final String mVersion;
	private final long mSize;

	public CMPNewFile(String title, String contentType, String format, String version, long size) {
		mTitle = title;
		mContentType = contentType;
		mFormat = format;
		mVersion = version;
		mSize = size;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getContentType() {
		return mContentType;
	}

	public String getFormat() {
		return mFormat;
	}

	public String getVersion() {
		return mVersion;
	}

	public long getSize() {
		return mSize;
	}
}
