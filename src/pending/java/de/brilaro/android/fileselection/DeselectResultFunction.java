/*
 * Adapts a deselect task result: apply casts the object to Result, passes it to the selection's
 * _lambda$deselect$11$FileSelection, and returns that same Result.
 */
package de.brilaro.android.fileselection;

import std.Function;
import std.Result;

/**
 * Forwards the result of a deselect task to its FileSelection.
 **/
public final class DeselectResultFunction implements Function {
	public final FileSelection selection;
	public DeselectResultFunction(FileSelection selection) {
		this.selection = selection;
	}
	@Override public final Object apply(Object result) {
		FileSelection selection = this.selection;
		Result param1 = (Result) result;
		selection._lambda$deselect$11$FileSelection(param1);
		return param1;
	}
}
