/*
 * Checks the text form of Id and the parsing, joining and relative forms of Path. The text form of
 * Id is JSON with keys p, f and i, holding the data source id under i and the path segments under
 * p.
 */
package std.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class IdPathTest {

	@Test
	public void idTextFormRoundTrips () {
		String text = "{\"p\":[\"%%auto-backup%%\"],\"f\":\"\",\"i\":\"google\"}";
		Id id = Id.parse(text).get();
		assertEquals("google", id.getDataSourceId());
		assertEquals(1, id.getSegmentCount());
		assertEquals("%%auto-backup%%", id.getLastSegment());
		// toString reproduces the parsed text exactly, key order included.
		assertEquals(text, id.toString());

		// A quote inside a segment survives the round trip through the text form.
		Id child = Id.createChild(Id.create("cw", "a", "b\"c"), "d");
		assertEquals(child, Id.parse(child.toString()).get());
		assertEquals(Id.create("cw", "a", "b\"c"), child.getStructuralParent().get());
		assertFalse(Id.createEmpty("cw").getStructuralParent().isPresent());
	}

	@Test
	public void idParseRejectsOtherText () {
		assertFalse(Id.parse("/sdcard/DCIM/img.jpg").isPresent());
		// JSON lacking the f and i keys is rejected, just like plain text and null.
		assertFalse(Id.parse("{\"p\":[\"a\"]}").isPresent());
		assertFalse(Id.parse(null).isPresent());
	}

	@Test
	public void pathParseAndJoin () {
		assertEquals(Path.create("a", "b"), Path.parse("a/b").get());
		// Leading, doubled and trailing slashes are ignored.
		assertEquals(Path.create("a", "b"), Path.parse("/a//b/").get());
		assertEquals(Path.getRoot(), Path.parse("/").get());
		assertFalse(Path.parse("").isPresent());
		assertEquals("/a/b", Path.create("a", "b").join("/"));
		assertEquals("/", Path.getRoot().join("/"));
	}

	@Test
	public void pathRelativeAndMerge () {
		Path src = Path.create("x", "src");
		Path entry = Path.create("x", "src", "d", "f.txt");
		assertTrue(entry.startsWith(src));
		assertEquals(Path.create("d", "f.txt"), entry.relativeTo(src));
		assertEquals(Path.create("t", "d", "f.txt"), Path.merge(Path.create("t"), entry.relativeTo(src)));
		assertEquals(Id.create("fs", "x", "src"), src.toId("fs"));
		// Relative to andr/asset, the id andr/asset/img/a.png becomes andr/img/a.png, keeping the
		// given data source id.
		assertEquals(Id.create("andr", "img", "a.png"), Id.create("andr", "asset", "img", "a.png").relativeTo("andr", Id.create("andr", "asset")));
	}
}
