package std.datasource.abstractions.dao;

/**
 * The name shown to the user.
 */
public class DTDisplayName extends ImmutableDataTransfer<String> {

	public DTDisplayName (String value) {
		super(value);
	}

	@Override
	public DTDisplayName setValue (String value) {
		return new DTDisplayName(value);
	}
}
