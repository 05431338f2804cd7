package de.brilaro.cewe.applib.core.ui.form;

/**
 * A form that shows a model object and writes its input back into one.
 */
public interface IFormViewModel<T> {
	/** Fills the form's fields from the model. */
	void setForm(T model);

	/** Writes the form's input into the model. */
	void getForm(T model);
}
