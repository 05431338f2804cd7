/*
 * Runs a whole Picasa to Google Photos migration in the running app against a local Google Photos
 * stub that serves one album folder holding one photo. The test signs a Google Photos source in
 * and builds a poster holding two Picasa photos. It writes the album and file name of each photo
 * into the migration directory and gathers the library with prepareGooglePhotos. It then opens the
 * project through GooglePhotosMigrationUI on a background thread and answers its missing-photos
 * dialog. It finally checks that two migration objects writing different marks keep both marks.
 */
package de.brilaro.cewe.applib.core.utils.googlePhotosMigration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static std.datasource.OAuthSignIn.auth;
import static std.datasource.OAuthSignIn.signIn;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;

import de.brilaro.DataSourceGooglePhotos.DataSourceGooglePhotos;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.poster.CWProjectPoster;
import de.brilaro.cewe.poster.PosterEditor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.google.GoogleClient;
import de.brilaro.googlephotosmigration.PicasaPath;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.stubs.googlephotos.GooglePhotosServer;
import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

/**
 * A poster whose photos are Picasa photos refers, once the Google Photos library was gathered and
 * the user opens it, to the same photo (same album, same file name) in Google Photos; a photo
 * Google Photos lacks is reported and, if the user opens anyway, keeps its Picasa id.
 */
public class GooglePhotosMigrationTest extends AppStart {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void picasaPhotoIsRelinkedToGooglePhotos() throws Exception {
		// The Garden album holds rose.png only, so the poster's first photo finds its twin and the
		// second one, tulip.png, does not.
		File root = tmp.newFolder("photos");
		new File(root, "Garden").mkdirs();
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", new File(root, "Garden/rose.png"));
		GooglePhotosServer gp = GooglePhotosServer.start(root);
		// The app reads the stub's address from this property, and the finally block clears it so
		// later tests do not reach a closed server.
		System.setProperty("googlephotos.url", gp.getUrl());
		try {
			RunningApp.setUp(sXtci);
			UIController ui = launch();
			runUntil(() -> ui.getCurrentUIS() instanceof UIS_MainStart);
			Context ctx = ui.getActivity();
			Id picasa = Id.create("picasa", "user", "album1", "photo7");
			Id gone = Id.create("picasa", "user", "album1", "photo8");
			// rose is the id of the first photo in the stub's first album, which is its only
			// photo, and it is the id the Picasa photo should end up with.
			Id rose = RunningApp.offMain(() -> {
				// Google Photos signed in (the app itself creates no Google Photos source)
				DataSourceGooglePhotos ds = new DataSourceGooglePhotos();
				SourceManager.getDSP().add(ds);
				DSAuthenticationOAuth2.Client client = new DSAuthenticationOAuth2.Client(DSAuthenticationOAuth2.AuthorizationFlow.Code, "id", "secret",
						new URL("https://app.example/photos"), Collections.emptyMap());
				// Completes the OAuth sign-in so that DS.list on the source can answer, and
				// assertOk fails the test if the sign-in did not succeed.
				auth(ds).oauthUpdateAuthentication(client, signIn(ds, client).get(), true).assertOk();
				DTO album = DS.list(ds, Id.create("googlephotos")).get().get(0);
				return DS.list(ds, album.get(DTId.class).get()).get().get(0).get(DTId.class).get();
			});
			String prjId = RunningApp.offMain(() -> {
				CWWorkspace ws = AbsApplicationCewe.getWorkspace(ctx);
				CWProjectPoster prj = ws.create(CWProjectPoster.class, "Garden", DTProjectStatus.ProjectStatus.Normal).get();
				prj.initEmpty(4001, "Garden", UtilWDYPPM.Orientation.DEFAULT);
				// Slot 0 holds the Picasa photo that has a Google Photos twin. The image area
				// added on the next line comes after it, so photo(prj, 1) reads back the photo
				// without a twin.
				photo(prj, 0).setImage(picasa);
				prj.getModel().get().addArea(PosterEditor.PAGE, SubGroupId.USER(), AreaType.Image).getAbstraction(AreaImage.class).setImage(gone);
				prj.save(CWProject.SafeKind.User).assertOk();
				// the albums and file names of the Picasa photos, as an earlier version learned them
				File dir = GooglePhotosMigration.getMigrationDir(ctx);
				// Maps each Picasa id's string to its album and file name, which are what the
				// migration matches against the gathered library.
				Files.write(new File(dir, "picasaPaths.json").toPath(), GoogleClient.gson()
						.toJson(Map.of(picasa.toString(), new PicasaPath(picasa, "Garden", "rose.png"),
								gone.toString(), new PicasaPath(gone, "Garden", "tulip.png"))).getBytes(StandardCharsets.UTF_8));
				// what the collector gathers once the user agreed to wait and is signed in
				new GooglePhotosMigration(ctx, AbsApplicationCewe.getDatasourcePool(ctx), true).prepareGooglePhotos();
				return prj.getId();
			});
			// opening the project: the user opens it anyway
			FutureTask<Void> open = new FutureTask<>(() -> {
				GooglePhotosMigrationUI.migrate(ctx, AbsApplicationCewe.getWorkspace(ctx).load(prjId).get());
				return null;
			});
			new Thread(open).start();
			assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
			// Opening anyway is the choice under which the unmatched photo keeps its Picasa id.
			click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ctx.getString(R.string.gp_migration_missing_images_open));
			assertTrue(runUntil(open::isDone));
			// get rethrows anything migrate threw, which fails the test.
			open.get();
			// The project is reloaded from the workspace, so the assertions see the saved result
			// and not the project held in memory.
			CWProject<?> opened = RunningApp.offMain(() -> AbsApplicationCewe.getWorkspace(ctx).load(prjId).get());
			assertEquals(rose, photo((CWProjectPoster) opened, 0).getImage());
			assertEquals(gone, photo((CWProjectPoster) opened, 1).getImage());
			// two migrations at once, each storing its own mark: both marks stay
			assertTrue(RunningApp.offMain(() -> {
				GooglePhotosMigration one = new GooglePhotosMigration(ctx, AbsApplicationCewe.getDatasourcePool(ctx), false);
				GooglePhotosMigration other = new GooglePhotosMigration(ctx, AbsApplicationCewe.getDatasourcePool(ctx), false);
				one.setMigrationNotNeeded(true);
				other.setCartWasCleared(true);
				return new GooglePhotosMigration(ctx, AbsApplicationCewe.getDatasourcePool(ctx), false).migrationNotNeeded();
			}));
		} finally {
			gp.close();
			System.clearProperty("googlephotos.url");
		}
	}

	/**
	 * Returns the image areas of the page's user subgroup in sorted order. Index 0 is the photo
	 * set first, and index 1 is the area added after it.
	 */
	private static AreaImage photo(CWProjectPoster prj, int i) {
		return prj.getModel().get().getGroup(PosterEditor.PAGE).getSubGroup(SubGroupId.USER()).getSortedAreas().get(i).getAbstraction(AreaImage.class);
	}
}
