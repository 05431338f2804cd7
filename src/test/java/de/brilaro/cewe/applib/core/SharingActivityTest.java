/*
 * Checks that an image sent to SharingActivity with ACTION_SEND ends up in the source manager's
 * intent-content data source, and that the activity shows a dialog. The shared file is a small
 * file in the app's files dir, passed by its file URI as EXTRA_STREAM.
 */
package de.brilaro.cewe.applib.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import de.brilaro.android.core.app2.intent.ds.DataSourceIntentContent;
import de.brilaro.android.sourcemanager.SourceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;

/**
 * In PAUSED mode, posted main-looper tasks run only when the test idles the looper, hence the wait
 * loop below.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SharingActivityTest {

	@Test
	public void sharedImageArrivesInTheIntentContent() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the app's start creates the source manager (AbsApplicationCewe.initModules)
		SourceManager.init();
		File photo = new File(app.getFilesDir(), "beach.jpg");
		// The bytes are no real JPEG; only the display name is checked later.
		Files.write(photo.toPath(), "jpeg".getBytes(StandardCharsets.UTF_8));
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));

		Robolectric.buildActivity(SharingActivity.class, share).setup();

		// Each round advances the main looper's clock by 50 ms and runs what is due, then sleeps
		// 20 ms so background threads can proceed. After 20 seconds of real time the loop gives
		// up.
		long deadline = System.currentTimeMillis() + 20000;
		while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		DataSourceIntentContent ds = (DataSourceIntentContent) SourceManager.getDSP().getDataSource(DataSourceIntentContent.ID).get();
		List<DTO> content = ds.getContent();
		assertEquals(1, content.size());
		assertEquals("beach.jpg", content.get(0).get(DTDisplayName.class).get());
		// If the loop ended at the deadline without a dialog, this assertion reports "no message
		// shown".
		assertNotNull("no message shown", ShadowDialog.getLatestDialog());
	}
}
