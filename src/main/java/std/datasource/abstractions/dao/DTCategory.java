package std.datasource.abstractions.dao;

/**
 * The category the entry belongs to.
 */
public class DTCategory extends ImmutableDataTransfer<String> {

	public DTCategory (String value) {
		super(value);
	}

	@Override
	public DTCategory setValue (String value) {
		return new DTCategory(value);
	}
}
