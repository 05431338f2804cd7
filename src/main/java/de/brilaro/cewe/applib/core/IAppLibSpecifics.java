package de.brilaro.cewe.applib.core;

import android.content.Context;
import android.view.MenuItem;

import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.core.app.Build;

import std.datasource.DTO;

/**
 * Fixed values of one build flavor and build type; each app provides its own
 * (de.brilaro.cewe.AppSpecifics), found by {@link AppLibSpecificsFactory}.
 */
public interface IAppLibSpecifics {

	String getDescriptionOfType(String typeId, Context context);

	String getAppName(Context context);

	String getVersionName();

	String getCEWEVersionName();

	Build getBuild();

	int getCacheVersion();

	MenuItem.OnMenuItemClickListener debugGeneratePreviewListener(DTO dto, CWWorkspace workspace);

	String getBuildFlavor();

	String getBuildType();

	String getPackageName();

	/**
	 * The folder under the external storage that holds the exported projects.
	 */
	String getProjectsFolder();
}
