package std.datasource.abstractions.dao;

import java.util.List;

/**
 * Ids of the entries that stand for this one, e.g. the cover photos of an event.
 */
public class DTRepresentatives extends ImmutableDataTransfer<List<Id>> {

	public DTRepresentatives (List<Id> value) {
		super(value);
	}

	@Override
	public DTRepresentatives setValue (List<Id> value) {
		return new DTRepresentatives(value);
	}
}
