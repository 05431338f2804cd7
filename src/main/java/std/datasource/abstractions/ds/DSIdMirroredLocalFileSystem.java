package std.datasource.abstractions.ds;

import java.io.File;

import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * The entries are files of the device: gives the local file of an id.
 */
public interface DSIdMirroredLocalFileSystem {
	Result<File, DSErr> getLocalFile (Id id);
}
