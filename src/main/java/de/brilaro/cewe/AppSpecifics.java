/*
 * Supplies the app library with this app's fixed values through IAppLibSpecifics: the app name,
 * version and build info, flavor, build type, package name and projects folder. Most methods
 * return constants or values from GlobalConfig. getAppName chooses a string resource by comparing
 * getPackageName with known package names.
 */
package de.brilaro.cewe;

import android.content.Context;
import android.view.MenuItem;

import de.dm.fotoparadies.R;
import de.brilaro.cewe.applib.core.IAppLibSpecifics;
import de.brilaro.cewe.applib.core.project.PhotoworldProjectType;
import de.brilaro.cewe.applib.core.ui.task.workspace.ViewProject;
import de.brilaro.cewe.cewefotowelt.GlobalConfig;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.core.app.Build;

import std.datasource.DTO;

public class AppSpecifics implements IAppLibSpecifics {

    @Override
    public String getDescriptionOfType(String typeId, Context context) {

        PhotoworldProjectType type = PhotoworldProjectType.fromId(typeId);
        if(type == null){
            return typeId;
        }

        return ViewProject.getLocalizedProjectType(context, type);
    }

    @Override
    public String getAppName(Context context) {
        if (getPackageName().equals("de.brilaro.cewe.postcard") || getPackageName().equals("de.brilaro.pixum.postcard")) {
            return context.getString(R.string.app_name_postcard);
        }
        if (getPackageName().equals("de.brilaro.cewe.calendar")) {
            return context.getString(R.string.app_name_calendar);
        }

        if (getPackageName().equals("de.brilaro.cewe.cewefotos.mps")) {
            return context.getString(R.string.app_name_photos);
        }
        if (getPackageName().equals("de.brilaro.cewe.cewepure")) {
            return context.getString(R.string.app_name_pure);
        }
        return context.getString(R.string.app_name);
    }

    @Override
    public String getVersionName() {
        // Reads the same GlobalConfig.BUILD object that getBuild returns, so the version name and
        // build stay consistent.
        return GlobalConfig.BUILD.getVersionName();
    }

    @Override
    public String getCEWEVersionName() {
        return GlobalConfig.getCEWE_VERSION_NAME();
    }

    @Override
    public Build getBuild() {
        return GlobalConfig.BUILD;
    }

    @Override
    public int getCacheVersion() {
        return GlobalConfig.CACHE_VERSION;
    }

    @Override
    public MenuItem.OnMenuItemClickListener debugGeneratePreviewListener(DTO dto, CWWorkspace workspace) {
        return null;
    }

    @Override
    public String getBuildFlavor() {
        return "photoworldDm";
    }

    @Override
    public String getBuildType() {
        return "release";
    }

    @Override
    public String getPackageName() {
        return "de.dm.fotoparadies";
    }


    @Override
    public String getProjectsFolder() {
        return "My Photo Projects";
    }
}
