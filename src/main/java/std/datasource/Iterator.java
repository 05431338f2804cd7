package std.datasource;

import std.Result;

/**
 * A cursor over the entries of a query. It starts before the first entry; move(1) steps onto the
 * next one and tells how many rows it moved (0 at the end).
 */
public interface Iterator<T> {

	/**
	 * The number of entries, if the iterator knows it.
	 */
	Result<Long, DSErr> getSizeHint ();

	Result<T, DSErr> getCurrent ();

	/**
	 * Moves by rel rows and returns the number of rows actually moved.
	 */
	Result<Long, DSErr> move (long rel);

	/**
	 * An iterator over the current state of the entries.
	 */
	Result<Iterator<T>, DSErr> revalidate ();
}
