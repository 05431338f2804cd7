package de.brilaro.cewe.applib.core.sources;

import android.content.Context;

import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.dlc.DLCManagerFactory;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssets;

/**
 * The design portal's online assets (design elements and their previews), which the style
 * selections list and read; not a source the user picks photos from.
 */
public class SourceOnlineAssets extends BaseSource<DataSourceOnlineAssets> {

	private final Context mContext;

	public SourceOnlineAssets(Context context) {
		super("onlineassets", R.string.vfs_onlineassets, R.drawable.ico_network, R.string.vfs_onlineassets_description);
		mContext = context.getApplicationContext();
	}

	@Override
	protected DataSourceOnlineAssets createDataSource() {
		return new DataSourceOnlineAssets(DLCManagerFactory.createCWClient(mContext));
	}

	@Override
	public boolean isVisible() {
		return false;
	}
}
