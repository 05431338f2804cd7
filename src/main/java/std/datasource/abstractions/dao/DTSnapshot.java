package std.datasource.abstractions.dao;

/**
 * The snapshot an entry stands for.
 */
public class DTSnapshot extends ImmutableDataTransfer<Snapshot> {

	public DTSnapshot (Snapshot value) {
		super(value);
	}

	@Override
	public DTSnapshot setValue (Snapshot value) {
		return new DTSnapshot(value);
	}
}
