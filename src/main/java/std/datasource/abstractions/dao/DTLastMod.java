package std.datasource.abstractions.dao;

/**
 * Time of the last modification, in milliseconds since the epoch.
 */
public class DTLastMod extends ImmutableDataTransfer<Long> {

	public DTLastMod (Long value) {
		super(value);
	}

	@Override
	public DTLastMod setValue (Long value) {
		return new DTLastMod(value);
	}
}
