// Stands in for the device's media provider (authority "media", Android's MediaStore), which
// Robolectric does not have. Images inserted under MediaStore.Images.Media.EXTERNAL_CONTENT_URI
// with their file path (_data) are kept in an SQLite table; name, size, dates, bucket (the parent
// folder), mime type and pixel size are read from the file, as the real provider's scanner does.
// Register it with Robolectric.setupContentProvider(MediaProviderStandIn.class, "media").
package de.brilaro.stubs.mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;

import java.io.File;
import java.util.Locale;

public class MediaProviderStandIn extends ContentProvider
{
	private static final String TABLE = "images";

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate()
	{
		// A database of the app's: the gallery lives as long as the app's data, as the device's does.
		mHelper = new SQLiteOpenHelper(getContext(), "media.db", null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL("CREATE TABLE " + TABLE + " (" + Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ Media.DATA + " TEXT, " + Media.DISPLAY_NAME + " TEXT, " + Media.SIZE + " INTEGER, "
					+ Media.DATE_ADDED + " INTEGER, " + Media.DATE_MODIFIED + " INTEGER, " + Media.DATE_TAKEN + " INTEGER, "
					+ Media.BUCKET_ID + " INTEGER, " + Media.BUCKET_DISPLAY_NAME + " TEXT, " + Media.MIME_TYPE + " TEXT, "
					+ Media.WIDTH + " INTEGER, " + Media.HEIGHT + " INTEGER, " + Media.ORIENTATION + " INTEGER DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}

	private static boolean isImages(Uri uri)
	{
		return uri.getPathSegments().size() >= 3 && uri.getPathSegments().get(1).equals("images");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		if (!isImages(uri) || values.getAsString(Media.DATA) == null) return null;
		ContentValues row = new ContentValues(values);
		File file = new File(values.getAsString(Media.DATA));
		File folder = file.getParentFile();
		long modified = file.lastModified() / 1000;
		putIfAbsent(row, Media.DISPLAY_NAME, file.getName());
		putIfAbsent(row, Media.SIZE, file.length());
		putIfAbsent(row, Media.DATE_ADDED, System.currentTimeMillis() / 1000);
		putIfAbsent(row, Media.DATE_MODIFIED, modified);
		putIfAbsent(row, Media.DATE_TAKEN, modified * 1000);
		// Android numbers a bucket by the hash of its folder's lower-case path.
		putIfAbsent(row, Media.BUCKET_ID, folder == null ? 0 : folder.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
		putIfAbsent(row, Media.BUCKET_DISPLAY_NAME, folder == null ? "" : folder.getName());
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
		if (bounds.outWidth > 0) {
			putIfAbsent(row, Media.WIDTH, bounds.outWidth);
			putIfAbsent(row, Media.HEIGHT, bounds.outHeight);
		}
		putIfAbsent(row, Media.MIME_TYPE, bounds.outMimeType != null ? bounds.outMimeType : "application/octet-stream");
		long id = mHelper.getWritableDatabase().insert(TABLE, null, row);
		if (id < 0) return null;
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id);
	}

	private static void putIfAbsent(ContentValues row, String key, Object value)
	{
		if (row.containsKey(key)) return;
		if (value instanceof String) row.put(key, (String) value);
		else if (value instanceof Integer) row.put(key, (Integer) value);
		else row.put(key, (Long) value);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// Any URI outside the images collection gives null here, whereas the device's provider
		// also answers for audio, video and files.
		if (!isImages(uri)) return null;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE);
		// content://media/external/images/media/<id> names one row
		if (uri.getPathSegments().size() == 4) qb.appendWhere(Media._ID + "=" + ContentUris.parseId(uri));
		return qb.query(mHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		// Deletes here notify no observers, while the device's provider does.
		if (!isImages(uri)) return 0;
		if (uri.getPathSegments().size() == 4) {
			return mHelper.getWritableDatabase().delete(TABLE, Media._ID + "=?", new String[]{String.valueOf(ContentUris.parseId(uri))});
		}
		return mHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		if (!isImages(uri)) return 0;
		// An item URI's id is ignored here, so the selection alone picks the rows, and no change
		// is notified; the device's provider limits an item update to that row and notifies
		// observers.
		return mHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri)
	{
		return isImages(uri) ? "vnd.android.cursor.dir/image" : null;
	}
}
