package std.datasource.implementations;

/**
 * Options of a move.
 */
public enum CopyOption {
	/** an existing target is replaced */
	ReplaceExisting
}
