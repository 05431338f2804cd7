/*
 * Takes images shared into the app and copies them into a share/fotos directory under the projects
 * folder on external storage, through the source manager's intent-content data source. Parsing and
 * source setup run on a background thread, and completion is handled on the main thread. There a
 * dialog reports success or failure. Dismissing it finishes the activity and, when no other task
 * of the app exists, opens the app's launch screen in a new task.
 */
package de.brilaro.cewe.applib.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import de.brilaro.android.core.app2.intent.IntentImages;
import de.brilaro.android.core.app2.intent.ds.DataSourceIntentContent;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.utils.UtilSourceManagerInit;
import de.brilaro.core.concurrent.Forked;

import java.io.File;
import java.util.List;

import std.Collections;
import std.ExceptionalProcedure;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.datasource.DataSource;

/**
 * A simple activity which takes the images passed in the intent into the intent-content data source
 * and tells the user about it.
 */
public class SharingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent caller = getIntent();

        // The intent is captured on the main thread. Source manager setup and URI parsing then run
        // off it.
        Forked.forkRunIgnoreInterrupt(()-> handleIntent(caller));
    }

    private void handleIntent(Intent caller){

        /* fetch all image uris passed in the intent. */
        List<Uri> scope = IntentImages.parseUris(caller);

        /* put it into the right datasource */
        Optional<DataSource> ds = primeSourceManager().getDataSourcePool().getDataSource("intent-content");

        // Runs only if the "intent-content" source exists. That source is registered by the
        // "SourceIntentContent" entry in primeSourceManager.
        ds.onPresent((ExceptionalProcedure<DataSource, Throwable>) dataSource -> {
            File targetDir = createDownloadDirectory();
            ((DataSourceIntentContent) dataSource)
                    .addContent(scope, Optional.some(targetDir))
                    .whenDone(Exec.inMain(), images -> {
                        try {
                            // Both outcomes end the same way, differing only in the message shown.
                            if (!images.isOk()) {
                                Dlg.showMessage(SharingActivity.this, TextRes.from(R.string.external_photos_error_message))
                                        .setOnDismissListener((dlg, canceled) -> {
                                            finish();
                                            if (!isPhotoworldActivityRunning()) {
                                                Intent launchIntent = ProjectSpecifics.getLaunchIntent(SharingActivity.this);
                                                // NEW_TASK with CLEAR_TASK starts the launch screen
                                                // as the root of a fresh task.
                                                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(launchIntent);
                                            }
                                        });
                            } else {
                                Dlg.showMessage(SharingActivity.this, TextRes.from(R.string.external_photos_message))
                                        .setOnDismissListener((dlg, canceled) -> {
                                            finish();
                                            if (!isPhotoworldActivityRunning()) {
                                                Intent launchIntent = ProjectSpecifics.getLaunchIntent(SharingActivity.this);
                                                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(launchIntent);
                                            }
                                        });
                            }
                            // Completes the callback with an empty result once the dialog is
                            // shown; finishing waits for the dismissal.
                            return Result.none();
                        } catch (Throwable throwable) {
                            Log.e("SharingActivity", "could not show sharing result", throwable);
                            // If the dialog itself cannot be shown, the activity finishes without
                            // relaunching the app.
                            finish();
                            return Result.none();
                        }
                    })
                    .logErr();
        });

        // After onPresent, this only throws when the source is missing, and the exception is
        // thrown on the background thread.
        ds.getOrThrow(()->new IllegalStateException("no IntentContent data source available"));
    }

    private Boolean isPhotoworldActivityRunning() {
        ActivityManager activityManager =
                (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();
        for (ActivityManager.AppTask task : tasks) {
            ComponentName componentName =  task.getTaskInfo().baseIntent.getComponent();
            // A task counts as another app screen when its base component's class name does not
            // contain this class's simple name. Tasks whose base intent has no component are
            // skipped.
            if(componentName != null && !componentName.getClassName().contains(getClass().getSimpleName())){
                return true;
            }
        }
        return false;
    }

    private ISourceManager primeSourceManager() {
        // Registers the three sources before SourceManager.get() is read. The intent-content
        // source must be among them for handleIntent to find it.
        UtilSourceManagerInit.initSourceManager(getApplicationContext(), Collections.list(new String[]{
                "SourceExplorer",
                "SourceCameraRoll",
                /* the intent content is the actual background storage for the sharing */
                "SourceIntentContent"
        }));

        return SourceManager.get();
    }


    private File createDownloadDirectory() {
        File targetFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator
                + AppLibSpecificsFactory.getAppSpecifics().getProjectsFolder()
                + File.separator
                + "share"
                + File.separator
                + "fotos");
        // The result of mkdirs is not checked; an existing directory is simply returned.
        targetFile.mkdirs();
        return targetFile;
    }
}
