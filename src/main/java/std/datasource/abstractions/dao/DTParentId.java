package std.datasource.abstractions.dao;

/**
 * The id of the entry's parent.
 */
public class DTParentId extends ImmutableDataTransfer<Id> {

	public DTParentId (Id value) {
		super(value);
	}

	@Override
	public DTParentId setValue (Id value) {
		return new DTParentId(value);
	}
}
