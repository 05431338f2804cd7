/*
 * Lists a real folder through the default VFS with a children query that filters image mime types
 * and sorts by last modification, newest first. The file system answers a plain children query
 * itself but refuses the filtered one, which DataSourceQueryEmulator then answers on its own.
 */
package std.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterIdChildrenMimeTypeSortLastModDsc;

/**
 * A photo folder listed with a mime type filter and a sorting the file system does not answer
 * itself, as the file selection does.
 */
public class DataSourceQueryEmulatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void filtersAndSortsTheChildren () throws Exception {
		File folder = tmp.newFolder("photos");
		long t = 1_600_000_000_000L;
		String[] names = {"a.jpg", "notes.txt", "b.png", "c.jpeg"};
		// Modification times match the names by index; notes.txt is the newest but is no image.
		long[] times = {t, t + 5000, t + 2000, t + 1000};
		for (int i = 0; i < names.length; i++) {
			File f = new File(folder, names[i]);
			assertTrue(f.createNewFile());
			assertTrue(f.setLastModified(times[i]));
		}
		DataSource fs = VFS.getDefault();
		// The parent id pairs the file system's id with the folder's path.
		Id parent = Id.create(fs.getId(), Path.fromFile(folder));

		DSQuery.Query plain = Queries.getMaster(QueryByFilterIdChildren.class).create(DSQuery.ProjectionBuilder.all(), parent);
		assertFalse(new DataSourceQueryEmulator(fs, plain).isQueryEmulated());

		DSQuery.Query query = Queries.getMaster(QueryByFilterIdChildrenMimeTypeSortLastModDsc.class)
			.create(DSQuery.ProjectionBuilder.all(), parent, DTMimeType.MimeType.Image);
		DataSourceQueryEmulator emulator = new DataSourceQueryEmulator(fs, query);
		assertTrue(emulator.isQueryEmulated());
		// Listing through the data source directly fails, which is why the emulator is needed.
		assertEquals(DSErr.DSErrType.QueryNotSupported, DS.list(fs, query).getErr().getType());

		List<String> found = new ArrayList<>();
		for (DTO dto : emulator.queryEntireList(null, null).get()) found.add(dto.get(DTDisplayName.class).get());
		// Images sorted newest first: b.png at t+2000, c.jpeg at t+1000, a.jpg at t.
		assertEquals("[b.png, c.jpeg, a.jpg]", found.toString());
	}
}
