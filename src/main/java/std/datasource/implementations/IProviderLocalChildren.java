package std.datasource.implementations;

import java.io.File;
import java.util.List;

import std.Result;
import std.datasource.DSErr;

/**
 * Lists the children of a local directory for a VFSUnix. Sets fakeParent[0] when the listed
 * entries are shown as children of the data source's root instead of their real parent.
 */
public interface IProviderLocalChildren {
	Result<List<File>, DSErr> getLocalPathChildren (String path, boolean[] fakeParent);
}
