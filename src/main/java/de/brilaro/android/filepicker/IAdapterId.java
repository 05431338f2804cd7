package de.brilaro.android.filepicker;

import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * An adapter whose positions show data source entries: the id of the entry at a position.
 */
public interface IAdapterId {
	Result<Id, DSErr> getId(int position);
}
