package de.brilaro.android.fileselection;

import std.Function;
import std.Result;

/**
 * Forwards the first result of an add task to its FileSelection.
 **/
public final class AddResultFunction implements Function {
	public final FileSelection selection;

	public AddResultFunction(FileSelection selection) {
		this.selection = selection;
	}

	/**
	 * Hands the add result to the selection and returns it unchanged for any later step.
	 */
	@Override
	public final Object apply(Object result) {
		FileSelection selection = this.selection;
		Result param1 = (Result) result;
		selection._lambda$add$3$FileSelection(param1);
		return param1;
	}
}
