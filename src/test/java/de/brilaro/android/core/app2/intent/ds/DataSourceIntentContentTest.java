/*
 * Checks, under Robolectric, how images shared by an ACTION_SEND_MULTIPLE intent become the
 * content of DataSourceIntentContent. parseUris drops the repeated uri. addContent copies the
 * files into a target folder and replaces the content with what it added. It gives a second copy
 * with the same name a new name. On a uri it can't read, it fails and leaves the content as it
 * was.
 */
package de.brilaro.android.core.app2.intent.ds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import de.brilaro.android.core.app2.intent.IntentImages;

import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;

@RunWith(RobolectricTestRunner.class)
public class DataSourceIntentContentTest {

	@Test
	public void sharedImagesAreCopiedAndBecomeTheContent() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File in = new File(context.getFilesDir(), "in");
		in.mkdirs();
		File a = new File(in, "a.jpg");
		Files.write(a.toPath(), "first".getBytes(StandardCharsets.UTF_8));
		File b = new File(in, "b.jpg");
		Files.write(b.toPath(), "second".getBytes(StandardCharsets.UTF_8));

		Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
		ArrayList<Uri> streams = new ArrayList<>(List.of(Uri.fromFile(a), Uri.fromFile(b), Uri.fromFile(a)));
		share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
		List<Uri> uris = IntentImages.parseUris(share);
		// The second uri of a is dropped, and the first-seen order a, b is kept.
		assertEquals(List.of(Uri.fromFile(a), Uri.fromFile(b)), uris);

		File target = new File(context.getFilesDir(), "share");
		DataSourceIntentContent ds = new DataSourceIntentContent(context);
		Result<List<DTO>, AsyncErr> res = ds.addContent(uris, Optional.some(target)).await();
		assertTrue(res.isOk());
		assertEquals(2, ds.getContent().size());
		assertEquals("a.jpg", ds.getContent().get(0).get(DTDisplayName.class).get());
		// The copy in target keeps both the source's name and its bytes.
		assertArrayEquals("second".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(target, "b.jpg").toPath()));

		// the same name again does not overwrite the first copy
		assertTrue(ds.addContent(List.of(Uri.fromFile(b)), Optional.some(target)).await().isOk());
		// b.jpg already exists in target from the first add, so the new copy is named b-1.jpg.
		// Only that copy makes up the content now.
		assertEquals("b-1.jpg", ds.getContent().get(0).get(DTDisplayName.class).get());
		assertEquals(1, ds.getContent().size());

		// an image that can't be read fails the task and keeps the content
		assertFalse(ds.addContent(List.of(Uri.fromFile(new File(in, "missing.jpg"))), Optional.some(target)).await().isOk());
		// The failed add leaves the single b-1.jpg entry from before.
		assertEquals(1, ds.getContent().size());
	}
}
