package std.datasource.abstractions.dao;

/**
 * Whether the entry is a blob or a directory.
 */
public class DTEntryType extends ImmutableDataTransfer<DTEntryType.EntryType> implements FieldEnum<DTEntryType.EntryType> {

	public DTEntryType (EntryType value) {
		super(value);
	}

	@Override
	public DTEntryType setValue (EntryType value) {
		return new DTEntryType(value);
	}

	public enum EntryType {
		Regular,
		Directory
	}
}
