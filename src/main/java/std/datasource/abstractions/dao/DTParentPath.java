package std.datasource.abstractions.dao;

/**
 * The path of the entry's parent.
 */
public class DTParentPath extends ImmutableDataTransfer<Path> {

	public DTParentPath (Path value) {
		super(value);
	}

	@Override
	public DTParentPath setValue (Path value) {
		return new DTParentPath(value);
	}
}
