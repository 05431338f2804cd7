package de.brilaro.cewe.applib.core.sources;

import android.content.Context;

import de.brilaro.android.core.app2.intent.ds.DataSourceIntentContent;
import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.cewe.applib.core.R;

/**
 * The photos other apps shared into this one (SharingActivity keeps them in the intent-content
 * data source).
 */
public class SourceIntentContent extends BaseSource<DataSourceIntentContent> {

	private final Context mContext;

	public SourceIntentContent(Context context) {
		super(DataSourceIntentContent.ID, R.string.vfs_intent_content, R.drawable.ico_photos, R.string.vfs_intent_content_description);
		mContext = context.getApplicationContext();
	}

	@Override
	protected DataSourceIntentContent createDataSource() {
		return new DataSourceIntentContent(mContext);
	}
}
