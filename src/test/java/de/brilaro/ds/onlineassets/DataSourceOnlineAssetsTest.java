/*
 * Builds a small portal tree of design elements in a temporary folder, serves it from a local
 * server whose URL goes into a system property, and gives a data source to that server. The first
 * test lists one category and reads a preview's bytes back. The second asks for a category the
 * tree lacks and expects an error.
 */
package de.brilaro.ds.onlineassets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.brilaro.stubs.onlineassets.OnlineAssetsServer;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * Lists the design elements of a category and reads a preview through the portal replacement,
 * found through the portal's config; templates with features the app lacks are left out.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSourceOnlineAssetsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private OnlineAssetsServer server;
	private DataSourceOnlineAssets ds;

	@Before
	public void setUp () throws Exception {
		// Each element is a folder named number-name under its category, and the listing shows
		// only the name part, so 101-Spring appears as Spring.
		File root = tmp.newFolder("portal");
		element(root, "cards/101-Spring", "spring preview");
		element(root, "cards/102-Summer", "summer preview");
		element(root, "cards/103-Glitter", "glitter preview");
		// Summer and Glitter both get a features file, yet only Glitter drops out of the listing,
		// so what decides is the feature named in the file, not whether the file exists.
		Files.write(new File(root, "cards/102-Summer/features").toPath(), "MULTICOLOR\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(root, "cards/103-Glitter/features").toPath(), "GLITTER\n".getBytes(StandardCharsets.UTF_8));
		server = OnlineAssetsServer.start(root);
		// tearDown clears this property again, so the URL of this test's server doesn't carry over
		// to later tests in the same JVM.
		System.setProperty("onlineassets.url", server.getUrl());
		ds = new DataSourceOnlineAssets(new CWClient(1, 2014003, "en", 7, null));
	}

	@After
	public void tearDown () {
		server.close();
		System.clearProperty("onlineassets.url");
	}

	@Test
	public void listsACategoryAndReadsAPreview () throws Exception {
		List<DTO> cards = DS.list(ds, Id.create("onlineassets", "cards", "CARD")).get();
		// Glitter is absent, and Spring comes before Summer, as their numbers do.
		assertEquals(List.of("Spring", "Summer"), names(cards));

		// Index 1 is Summer once Glitter is left out; its preview holds plain text, so the bytes
		// read back are compared as they are, not as an image.
		byte[] bytes = DS.read(ds, cards.get(1).get(DTId.class).get(), in -> Result.ok(in.readAllBytes())).get();
		assertArrayEquals("summer preview".getBytes(StandardCharsets.UTF_8), bytes);
	}

	@Test
	public void anUnknownCategoryIsNotFound () {
		Result<List<DTO>, DSErr> listed = DS.list(ds, Id.create("onlineassets", "posters", "CARD"));
		// The tree has no posters folder, and the listing comes back as a ResourceNotFound error
		// rather than an ok result.
		assertEquals(DSErr.DSErrType.ResourceNotFound, listed.getErr().getType());
	}

	private static void element (File root, String path, String preview) throws Exception {
		File dir = new File(root, path);
		dir.mkdirs();
		Files.write(new File(dir, "preview.png").toPath(), preview.getBytes(StandardCharsets.UTF_8));
	}

	private static List<String> names (List<DTO> dtos) {
		List<String> names = new ArrayList<>();
		for (DTO dto : dtos) names.add(dto.get(DTDisplayName.class).get());
		return names;
	}
}
