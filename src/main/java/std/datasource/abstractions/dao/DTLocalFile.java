package std.datasource.abstractions.dao;

import java.io.File;

/**
 * The local file that mirrors the entry.
 */
public class DTLocalFile extends ImmutableDataTransfer<File> {

	public DTLocalFile (File value) {
		super(value);
	}

	@Override
	public DTLocalFile setValue (File value) {
		return new DTLocalFile(value);
	}
}
