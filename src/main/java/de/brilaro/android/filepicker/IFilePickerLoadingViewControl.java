package de.brilaro.android.filepicker;

/**
 * A loading indicator shared by several loaders: each switches it on under its own tag, and it
 * shows while at least one tag is on.
 */
public interface IFilePickerLoadingViewControl {

	/**
	 * Shows the indicator for the tag at once.
	 *
	 * @param showSpinner  whether the spinner turns
	 * @param showProgress whether the progress of the tag is shown as text
	 */
	void enabledLoading(String tag, boolean showSpinner, boolean showProgress);

	/**
	 * Like enabledLoading, but the indicator only shows when the tag is still on after a short
	 * time, so quick loads don't flash it.
	 */
	void enabledLoadingTimeout(String tag, boolean showSpinner, boolean showProgress);

	void disableLoading(String tag);

	boolean isLoadingEnabled(String tag);

	/**
	 * The progress of the tag's load: the fraction done (negative when unknown) and the entries read.
	 */
	void setProgress(String tag, float progress, long processedDTOs);
}
