package de.brilaro.android.fileselection;

import std.Function;
import std.Result;

/**
 * Forwards the second result of an add task to its FileSelection.
 **/
public final class AddSecondResultFunction implements Function {
	public final FileSelection selection;
	public AddSecondResultFunction(FileSelection selection) {
		this.selection = selection;
	}
	/**
	 * Calls a different add handler than AddResultFunction does and returns the result unchanged
	 * for later steps.
	 */
	@Override public final Object apply(Object resultObject) {
		FileSelection selection = this.selection;
		Result result = (Result) resultObject;
		selection._lambda$add$5$FileSelection(result);
		return result;
	}
}
