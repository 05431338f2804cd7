package de.brilaro.cewe.applib_book;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.provider.MediaStore.Images.Media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.utils.UtilSourceManagerInit;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.core.collections.Collections;
import de.brilaro.stubs.mediastore.MediaProviderStandIn;
import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/** The device gallery of the running app (call off the main thread). */
public final class Gallery {

	private Gallery() {
	}

	/** n times a minute apart from the first. */
	public static long[] minutes(long first, int n) {
		long[] times = new long[n];
		for (int i = 0; i < n; i++) {
			// The long literal keeps the product in long, because i * 60000 in int arithmetic
			// would overflow for any i above 35791. For example, first = 0 and n = 3 give 0, 60000
			// and 120000.
			times[i] = first + i * 60_000L;
		}
		return times;
	}

	/**
	 * Puts photos (1700x1275, each its own colour) taken at the given times into the device
	 * gallery.
	 */
	public static void photos(File folder, long... takenAt) throws Exception {
		Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
		folder.mkdirs();
		for (int i = 0; i < takenAt.length; i++) {
			// The file name comes from the time taken, so photos with the same time share one
			// file.
			File file = new File(folder, "IMG_" + takenAt[i] + ".jpg");
			Bitmap bitmap = Bitmap.createBitmap(1700, 1275, Bitmap.Config.ARGB_8888);
			// The hues spread evenly around the colour circle. With 12 photos, photo i gets i * 30
			// degrees, so each photo has its own colour.
			new Canvas(bitmap).drawColor(Color.HSVToColor(new float[]{i * 360f / takenAt.length, .6f, .9f}));
			try (OutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			// The pixels are freed right after compress, because every photo allocates a new
			// 1700x1275 bitmap.
			bitmap.recycle();
			ContentValues values = new ContentValues();
			values.put(Media.DATA, file.getAbsolutePath());
			values.put(Media.DATE_TAKEN, takenAt[i]);
			RuntimeEnvironment.getApplication().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
		}
	}

	/** The gallery's photos as the running app's camera roll lists them. */
	public static List<Id> ids() throws Exception {
		UtilSourceManagerInit.initSourceManager(RuntimeEnvironment.getApplication());
		List<DTO> buckets = DS.list(SM.getDSP(), Id.create("mediastore")).get();
		// Only buckets.get(0) is listed, so photos in any other bucket are not returned.
		return Collections.map(DS.list(SM.getDSP(), buckets.get(0).get(DTId.class).get()).get(), dto -> dto.get(DTId.class).get());
	}

	/** The photos placed on the project's pages. */
	static Set<Id> placed(CWProject project) {
		Set<Id> placed = new HashSet<>();
		for (Group group : ((ProjectDocumentBook) project.getModel().get()).getGroups()) {
			for (Area a : group.getSortedAreas()) {
				// Non-image areas and empty image areas are skipped, and the set keeps only one
				// entry for a photo placed twice.
				Id id = a.getType() == AreaType.Image ? a.getAbstraction(AreaImage.class).getImage() : null;
				if (id != null) placed.add(id);
			}
		}
		return placed;
	}
}
