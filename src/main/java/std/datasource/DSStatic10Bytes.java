package std.datasource;

import java.io.ByteArrayOutputStream;

import io.Streams;
import std.Result;
import std.datasource.abstractions.dao.Path;

/**
 * Reads a whole blob into memory.
 */
class DSStatic10Bytes extends DSStatic09Get {

	public static Result<byte[], DSErr> readBytes (DataSource dsLocal, Path path) {
		return DS.read(dsLocal, path, in -> {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Streams.transfer(in, out);
			return Result.ok(out.toByteArray());
		});
	}
}
