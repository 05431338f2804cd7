package de.brilaro.cewe.applib.core.ui.form;

/**
 * A form that checks its input, showing the errors at the fields.
 */
public interface IFormValidate {
	/** @return true if every field's input is valid */
	boolean formValidates();
}
