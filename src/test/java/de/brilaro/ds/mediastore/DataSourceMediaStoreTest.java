/*
 * Registers MediaProviderStandIn under the media authority, then inserts three images. Each insert
 * writes a real bitmap file into a temporary folder and adds a row for it through the content
 * resolver. The data source is built after the inserts and is then queried by folder, by a
 * taken-time interval in both sort orders, and by id. Ids that name no row or that the listing
 * never produced give ResourceNotFound.
 */
package de.brilaro.ds.mediastore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore.Images.Media;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.brilaro.stubs.mediastore.MediaProviderStandIn;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterTimeIntervalSortTakenAtAsc;
import std.datasource.cts.queries.QueryByFilterTimeIntervalSortTakenAtDsc;

/**
 * The device gallery lists the images inserted into the media store, by folder, and reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSourceMediaStoreTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DataSourceMediaStore ds;

	@Before
	public void setUp () throws Exception {
		// This has to happen before insert, which reaches this provider through the content
		// resolver.
		Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
		// b is inserted before a but taken later, so sorting by time taken must reverse the insert
		// order.
		insert("DCIM/Camera/b.jpg", 40, 30, 3000L);
		insert("DCIM/Camera/a.jpg", 30, 20, 2000L);
		insert("Pictures/Screenshots/s.png", 10, 20, 1000L);
		ds = new DataSourceMediaStore(RuntimeEnvironment.getApplication());
	}

	@Test
	public void listsFoldersAndTheirImagesAndReadsOne () throws Exception {
		List<DTO> buckets = DS.list(ds, Id.create("mediastore")).get();
		// Folders are named by their last directory, with Camera before Screenshots.
		assertEquals(List.of("Camera", "Screenshots"), names(buckets));

		List<DTO> camera = DS.list(ds, buckets.get(0).get(DTId.class).get()).get();
		// by the time taken
		assertEquals(List.of("a.jpg", "b.jpg"), names(camera));
		// b.jpg was created 40 by 30, so a width of 40 shows its dimensions came through.
		assertEquals(40, camera.get(1).get(DTPixelRotatedDimension.class).get().getWidth());

		byte[] bytes = DS.read(ds, camera.get(1).get(DTId.class).get(), in -> Result.ok(in.readAllBytes())).get();
		// The read must return the file's bytes exactly as insert wrote them.
		assertArrayEquals(Files.readAllBytes(new File(tmp.getRoot(), "DCIM/Camera/b.jpg").toPath()), bytes);
	}

	@Test
	public void listsImagesTakenInAnInterval () {
		// With bounds 1000 and 3000, s.png at 1000 is included and b.jpg at 3000 is left out, so
		// the start is inclusive and the end exclusive.
		DSQuery.Query query = Queries.getMaster(QueryByFilterTimeIntervalSortTakenAtAsc.class)
			.create(DSQuery.ProjectionBuilder.all(), 1000L, 3000L);
		assertEquals(List.of("s.png", "a.jpg"), names(DS.list(ds, query).get()));
		// The same interval, sorted newest first.
		DSQuery.Query newestFirst = Queries.getMaster(QueryByFilterTimeIntervalSortTakenAtDsc.class)
			.create(DSQuery.ProjectionBuilder.all(), 1000L, 3000L);
		assertEquals(List.of("a.jpg", "s.png"), names(DS.list(ds, newestFirst).get()));
	}

	@Test
	public void unknownAndMalformedIdsAreNotFound () {
		// An id with a bucket and an image number that matches no row.
		Result<byte[], DSErr> missing = DS.read(ds, Id.create("mediastore", "1", "999"), in -> Result.ok(in.readAllBytes()));
		assertEquals(DSErr.DSErrType.ResourceNotFound, missing.getErr().getType());
		// An id with camera as its segment is not one the listing produces, and it must fail with
		// ResourceNotFound rather than some other error.
		Result<List<DTO>, DSErr> malformed = DS.list(ds, Id.create("mediastore", "camera"));
		assertEquals(DSErr.DSErrType.ResourceNotFound, malformed.getErr().getType());
	}

	private void insert (String path, int w, int h, long takenAt) throws Exception {
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		// The bitmap size becomes the image's pixel size, which the width check reads back.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG for .png paths, JPEG at quality 90 for everything else.
			bitmap.compress(path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		}
		ContentValues values = new ContentValues();
		// Only the file path and the time taken are given; the folder name shown in listings comes
		// from the path.
		values.put(Media.DATA, file.getAbsolutePath());
		values.put(Media.DATE_TAKEN, takenAt);
		Context context = RuntimeEnvironment.getApplication();
		context.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
	}

	private static List<String> names (List<DTO> dtos) {
		List<String> names = new ArrayList<>();
		for (DTO dto : dtos) names.add(dto.get(DTDisplayName.class).get());
		return names;
	}
}
