/*
 * Declares a text area: its HTML markup, background colour, inner matrix, automatic text sizing
 * between a minimum and a maximum size, a tag, a margin and a default text, besides refinement and
 * placement.
 */
package de.brilaro.cewe.wdyppm.v1;

/**
 * A text area; its text is HTML markup.
 */
public interface AreaHtml extends AreaRefinement {

	/**
	 * May be null; HtmlTextEditorPPM treats null or blank markup as one empty paragraph.
	 */
	@androidx.annotation.Nullable
	String getMarkup();

	void setMarkup(String markup);

	int getBackgroundColor();

	void setBackgroundColor(int color);

	void getInnerMatrix(float[] result);

	void setInnerMatrix(float[] m);

	boolean isAutomaticallyManagedTextSize();

	void setAutomaticallyManagedTextSize(boolean automaticallyManageTextSize);

	float getMaxAutoTextSize();

	float getMinAutoTextSize();

	void setMaxAutoTextSize(float max);

	void setMinAutoTextSize(float min);

	String getCeweTag();

	void setCeweTag(String ceweTag);

	float getMargin();

	void setMargin(float margin);

	String getDefaultText();

	void setDefaultText(String text);
}
