/*
 * Plugs the events source into the all-sources file picker. It supplies the full events view, a
 * reusable preview card, and the title, icon and description resources, and it claims ids whose
 * data source is MaicEvents.
 */
package de.brilaro.cewe.applib.core.maic.views;

import android.content.Context;
import android.view.View;

import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.maic.views.eventselection.ViewMaicEvents2;
import de.brilaro.cewe.applib.core.ui.views.filepicker.AllSourcesAdapter;
import de.brilaro.view_navigation.INavigation;

import std.datasource.abstractions.dao.Id;

public class MaicEventsSource implements AllSourcesAdapter.ICustomSource
{
	private ViewMaicEventsSourceWithPreviews mPreview;
	@Override
	public View getView(Context context)
	{
		// A new events view is built on every call.
		return new ViewMaicEvents2(context);
	}

	@Override
	public View getPreview(Context context)
	{
		// The preview card is created once, with the first context given, and returned on later
		// calls.
		if (mPreview == null)
			mPreview = new ViewMaicEventsSourceWithPreviews(context);
		return mPreview;
	}

	@Override
	public int getTitleStringId()
	{
		return R.string.vfs_topevents;
	}

	@Override
	public int getPreviewIconId()
	{
		return R.drawable.ico_events;
	}

	@Override
	public int getDescriptionStringId()
	{
		return R.string.vfs_topevents_description;
	}

	@Override
	public boolean canOpen(Id id)
	{
		// Only ids from the MaicEvents data source are opened here.
		return "MaicEvents".equals(id.getDataSourceId());
	}

	@Override
	public void startAlternativeSelection(Context context,
			IFileSelection fileSelection, INavigation
			navigation)
	{

	}

	@Override
	public boolean colorIcon()
	{
		return false;
	}

	@Override
	public boolean isOnlineSource()
	{
		return false;
	}
}
