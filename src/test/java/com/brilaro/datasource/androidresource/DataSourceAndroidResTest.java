/*
 * Checks, under Robolectric, that DataSourceAndroidRes built over R.raw does three things. It
 * lists the raw resources under the id andr/raw by display name. It reads a raw resource and an
 * asset. It reports ResourceNotFound for an asset path that doesn't exist.
 */
package com.brilaro.datasource.androidresource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.brilaro.cewe.applib.core.R;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.Id;

/**
 * The app's raw resources and assets as a data source: listed by type, read by id.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSourceAndroidResTest {

	@Test
	public void listsRawResourcesAndReadsThemAndAssets () throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DataSourceAndroidRes ds = new DataSourceAndroidRes(context, 1L, "1", R.raw.class);

		List<String> names = new ArrayList<>();
		for (DTO dto : DS.list(ds, Id.create("andr", "raw")).get()) names.add(dto.get(DTDisplayName.class).get());
		assertTrue(names.toString(), names.contains("checkerboard_tile"));

		// The bytes read through the data source are compared with what Resources.openRawResource
		// gives for the same id, so any change made while reading fails the test.
		byte[] tile = DS.read(ds, DataSourceAndroidRes.createResId("raw", R.raw.checkerboard_tile), in -> Result.ok(in.readAllBytes())).get();
		try (InputStream in = context.getResources().openRawResource(R.raw.checkerboard_tile)) {
			assertArrayEquals(in.readAllBytes(), tile);
		}

		// Only the first 15 bytes are read, because an SQLite database file begins with the ASCII
		// text "SQLite format 3". Those bytes are enough to show that the asset is the database
		// file itself.
		byte[] db = DS.read(ds, DataSourceAndroidRes.createAssetId("world_international.sqlite"), in -> Result.ok(in.readNBytes(15))).get();
		assertEquals("SQLite format 3", new String(db, "US-ASCII"));

		Result<byte[], DSErr> missing = DS.read(ds, DataSourceAndroidRes.createAssetId("no/such.file"), in -> Result.ok(in.readAllBytes()));
		assertEquals(DSErr.DSErrType.ResourceNotFound, missing.getErr().getType());
	}
}
