package de.brilaro.cewe.applib.core.maic.service.datasource;

import android.content.Context;

import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.cewe.applib.core.R;

/**
 * The events found in the user's photos (the MaicEvents data source) as a photo source.
 */
public class SourceMaicEvents extends BaseSource<DataSourceMaicEvents> {

	private final Context mContext;

	public SourceMaicEvents(Context context) {
		super(DataSourceMaicEvents.ID, R.string.vfs_topevents, R.drawable.ico_events, R.string.vfs_topevents_description);
		mContext = context.getApplicationContext();
	}

	@Override
	protected DataSourceMaicEvents createDataSource() {
		return new DataSourceMaicEvents(mContext);
	}
}
