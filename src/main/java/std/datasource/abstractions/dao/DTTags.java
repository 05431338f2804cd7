package std.datasource.abstractions.dao;

import java.util.List;

/**
 * Free tags attached to the entry.
 */
public class DTTags extends ImmutableDataTransfer<List<String>> {

	public DTTags (List<String> value) {
		super(value);
	}

	@Override
	public DTTags setValue (List<String> value) {
		return new DTTags(value);
	}
}
