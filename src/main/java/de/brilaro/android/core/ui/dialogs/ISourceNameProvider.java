package de.brilaro.android.core.ui.dialogs;

import android.content.Context;

/**
 * Gives the display name of a data source, so error texts can name the failing service.
 */
public interface ISourceNameProvider {
	String getSourceName(Context context, String dataSourceId);
}
