package de.brilaro.cewe.applib.core.ui.form;

/**
 * A form field that can show an error text below it.
 */
public interface IErrorSettable {
	/**
	 * @param error the text to show, null to hide the error
	 */
	void setError(CharSequence error);
}
