/*
 * Builds a fake remote DataSource that serves a blob only on its first read, and puts it in a
 * DataSourcePool whose cache is a sub data source in a temp folder. Reading the same id twice
 * through the pool must succeed both times with a single remote read, so the second read can only
 * come from the cache.
 */
package std.datasource;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import std.Function;
import std.Result;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSRemote;

/**
 * Blobs of a remote data source are read once into the pool's cache and then from there.
 */
public class DataSourcePoolCacheTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void remoteBlobsAreReadThroughTheCache () throws Exception {
		AtomicInteger remoteReads = new AtomicInteger();
		DataSource remote = new DataSource() {
			@Override
			public String getId () {
				return "remote";
			}

			@Override
			@SuppressWarnings("unchecked")
			public <T> Result<T, DSErr> execute (IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> closure) {
				return closure.apply(new DataSourceTransaction() {
					@Override
					public <A> Result<A, DSErr> getAbstraction (Class<A> abstraction) {
						// Offers DSRemote, which has no members, next to DSIdRead; every other
						// abstraction is refused below.
						if (abstraction == DSRemote.class) return Result.ok((A) new DSRemote() {
						});
						if (abstraction == DSIdRead.class) return Result.ok((A) new DSIdRead() {
							@Override
							public <Res> Result<Res, DSErr> read (Id id, std.ExceptionalFunction<Result<Res, DSErr>, java.io.InputStream, java.io.IOException> consumer) {
								// Any read after the first fails with ServiceUnavailable, so a
								// second successful read shows the cache served it.
								if (remoteReads.incrementAndGet() > 1) return Result.err(new DSErr(DSErr.DSErrType.ServiceUnavailable));
								try {
									return consumer.apply(new ByteArrayInputStream(("blob of " + id.getLastSegment()).getBytes(StandardCharsets.UTF_8)));
								} catch (java.io.IOException e) {
									return Result.err(DSErr.auto(e));
								}
							}
						});
						return Result.err(DSErr.invalidAbstraction(abstraction));
					}
				});
			}
		};
		DataSourcePool pool = DataSourcePool.create(remote);
		pool.setCache(VFS.subDataSource("cache", tmp.newFolder("cache")).get());
		// The id names the data source remote, matching getId, followed by the path photos/1.jpg.
		Id id = Id.create("remote", "photos", "1.jpg");

		for (int i = 0; i < 2; i++) {
			Result<String, DSErr> read = DS.read(pool, id, in -> Result.ok(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
			assertEquals("blob of 1.jpg", read.get());
		}
		assertEquals(1, remoteReads.get());
		// An id of a data source the pool does not hold reads as ResourceNotFound.
		assertEquals(DSErr.DSErrType.ResourceNotFound, DS.read(pool, Id.create("other", "x"), in -> Result.none()).getErr().getType());
	}
}
