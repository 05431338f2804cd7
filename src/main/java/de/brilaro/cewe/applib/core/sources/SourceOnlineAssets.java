package de.brilaro.cewe.applib.core.sources;

import android.content.Context;

import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.dlc.DLCManagerFactory;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssets;

/**
 * The design portal's online assets (design categories, design elements and their previews) that
 * the design choosers list; no photos, so no photo picker shows it.
 */
public class SourceOnlineAssets extends BaseSource<DataSourceOnlineAssets> {

	private final Context mContext;

	public SourceOnlineAssets(Context context) {
		super("onlineassets", R.string.vfs_online_assets, R.drawable.ico_photos, R.string.vfs_online_assets_description);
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
