package std.datasource.abstractions.dao;

/**
 * Size of the blob in bytes.
 */
public class DTBlobSize extends ImmutableDataTransfer<Long> {

	public DTBlobSize (Long value) {
		super(value);
	}

	@Override
	public DTBlobSize setValue (Long value) {
		return new DTBlobSize(value);
	}
}
