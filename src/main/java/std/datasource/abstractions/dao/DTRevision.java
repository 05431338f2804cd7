package std.datasource.abstractions.dao;

/**
 * A token that changes whenever the entry's content changes.
 */
public class DTRevision extends ImmutableDataTransfer<String> {

	public DTRevision (String value) {
		super(value);
	}

	@Override
	public DTRevision setValue (String value) {
		return new DTRevision(value);
	}
}
