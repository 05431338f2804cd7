/*
 * Offers Google Photos as a custom source for the file picker. When the app is missing, getPreview
 * builds a dimmed card and startAlternativeSelection opens its store page. When it is installed,
 * the preview is null and selection launches the Google Photos picker through an
 * ACTION_GET_CONTENT intent. Picked image URIs are added to the "intent-content" data source, the
 * ids of new and earlier content go to the file selection, and navigation moves to the
 * intent-content source view.
 */
package de.brilaro.cewe.applib.core.ui.views.filepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import de.brilaro.android.core.app2.intent.IntentImages;
import de.brilaro.android.core.app2.intent.ds.DataSourceIntentContent;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.android.filepicker.SourceAdapterMerged;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.android.sourcemanager.BaseSources.SourceCameraRoll;
import de.brilaro.android.sourcemanager.BaseSources.SourceExplorer;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.sources.SourceIntentContent;
import de.brilaro.cewe.applib.core.utils.ActivityLauncherFragment;
import de.brilaro.core.collections.Collections;
import de.brilaro.view_navigation.INavigation;

import java.util.ArrayList;
import java.util.List;

import std.Optional;
import std.concurrent.Exec;
import std.concurrent.TaskWithProgress;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.VFSUnix;

public class ExperimentalGoogleSource implements AllSourcesAdapter.ICustomSource {
    private static final String GOOGLE_PHOTOS_PACKAGE_NAME = "com.google.android.apps.photos";

    public int getTitleStringId() {
        return R.string.vfs_picasa;
    }

    public View getPreview(Context c) {
        // With Google Photos installed, no preview card is returned.
        if (isGooglePhotosInstalled(c)) {
            return null;
        } else {
            final Resources r = c.getResources();
            SourceAdapterMerged.ViewSourceHolder holder = new SourceAdapterMerged.ViewSourceHolder(c);
            holder.getDescription().setText(r.getText(getDescriptionStringId()));
            holder.getName().setText(r.getText(getTitleStringId()));
            holder.getImage().setImageDrawable(r.getDrawable(getPreviewIconId()));
            // View.setForeground exists from API 23, so older devices get the card without the
            // dark overlay.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.getView().setForeground(c.getDrawable(R.color.black_30percent_opaque));
            }
            return holder.getView();
        }
    }

    public View getView(Context c) {
        return null;
    }

    public boolean colorIcon() {
        return false;
    }

    public int getPreviewIconId() {
        return R.drawable.ico_google_photos;
    }

    public int getDescriptionStringId() {
        return R.string.vfs_google_description;
    }

    public boolean isOnlineSource() {
        return true;
    }

    public boolean canOpen(Id id) {
        return false;
    }

    public void startAlternativeSelection(Context c, IFileSelection fileSelection, INavigation navigation) {
        if (isGooglePhotosInstalled(c)) {
            Activity act = UtilsAndroid.contextToActivity(c);
            launchGooglePhotosPicker(act, fileSelection, navigation);
        } else {
            // The market: scheme needs a store app; without one, ActivityNotFoundException falls
            // back to the web URL of the same listing.
            try {
                Intent i = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id="
                                + GOOGLE_PHOTOS_PACKAGE_NAME));
                c.startActivity(i);
            } catch (android.content.ActivityNotFoundException anfe) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
                        + GOOGLE_PHOTOS_PACKAGE_NAME));
                c.startActivity(i);
            }
        }
    }

    public void launchGooglePhotosPicker(final Activity activity, final IFileSelection fileSelection, final INavigation nav) {
        if (activity != null && isGooglePhotosInstalled(activity)) {
            Intent pickerIntent = new Intent();
            pickerIntent.setAction(Intent.ACTION_GET_CONTENT);
            pickerIntent.setType("image/*");

            // Multiple selection is off only when the navigation is a ViewNewFileSelection that
            // disallows it; any other navigation allows several images.
            boolean multi = !(nav instanceof ViewNewFileSelection && !((ViewNewFileSelection)nav).isMultiselectionAllowed());
            pickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multi);
            // Setting the package limits the intent to Google Photos instead of any app that
            // handles image content.
            pickerIntent.setPackage(GOOGLE_PHOTOS_PACKAGE_NAME);
            try {
                ActivityLauncherFragment.launchIntent(activity, pickerIntent, (resultCode, resultData) -> {
                    // Without result data nothing is added and no navigation happens.
                    if (resultData != null) {
                        // The import runs behind a waiting dialog, and navigation from inside it
                        // is posted back with main.runLater.
                        WaitingDialog.forRunnable(activity, false, "Adding to selection", () -> {
                            List<Uri> contents = new ArrayList<>();
                            contents.addAll(IntentImages.parseUris(resultData));
                            ISourceManager sourceManager = primeSourceManager(activity);
                            //determine allready selected content for adding
                            DataSourceIntentContent pool = (DataSourceIntentContent) sourceManager.getDataSourcePool().getDataSource("intent-content").get();
                            // Existing content is read before addContent so that it can be joined
                            // with the result afterwards.
                            List<DTO> allreadySelected = pool.getContent();
                            TaskWithProgress<List<DTO>, Float> floatTaskWithProgress = pool.addContent(contents, Optional.none());
                            floatTaskWithProgress.withProgress(Exec.inBackground(),(interruptible, value) -> {
                            });
                            // Waits for the add task, so the following getContent reflects the
                            // added URIs.
                            floatTaskWithProgress.await();
                            //create union with old selection for selection
                            List<DTO> sourceManagerSelection = Collections.concat(pool.getContent(), allreadySelected);
                            List<Id> ids = new ArrayList<>();
                            for (DTO data : sourceManagerSelection) {
                                // Each DTO is expected to carry a DTId abstraction; get() is
                                // called on it without a presence check.
                                ids.add(data.getAbstraction(DTId.class).get().getValue());
                            }
                            fileSelection.select(ids);

                            Iterable<ISourceManager.ISource> baseSources = sourceManager.getSources();
                            // Each SourceIntentContent source yields a view, and navigation
                            // forwards to it on the main thread.
                            for (ISourceManager.ISource baseSource : baseSources) {
                                if (baseSource instanceof SourceIntentContent) {
                                    View v = new WrapperISource(baseSource).getView(activity);
                                    main.runLater(() -> {
                                        nav.forwardTo(v);
                                    });
                                }
                            }
                        });
                    }
                    // The callback is a Kotlin lambda, so it has to return Unit.
                    return kotlin.Unit.INSTANCE;
                });
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers the explorer, camera roll and intent-content sources only when no source with that
     * id exists, so repeated calls add nothing twice. The explorer is filtered to image MIME
     * types, and the camera roll gets the application context.
     */
    private ISourceManager primeSourceManager(Context ctx) {
        ISourceManager sm = SourceManager.get();
        if (!sm.getSourceBySourceId("SourceExplorer").isPresent()) {
            BaseSource<VFSUnix> explorer = new SourceExplorer();
            explorer.setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.VImage));
            sm.addSource(explorer);
        }
        if (!sm.getSourceBySourceId("SourceCameraRoll").isPresent()) {
            sm.addSource(new SourceCameraRoll(ctx.getApplicationContext()));
        }
        if (!sm.getSourceBySourceId("SourceIntentContent").isPresent()) {
            sm.addSource(new SourceIntentContent(ctx));
        }
        return sm;
    }

    public static boolean isGooglePhotosInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // Only whether package info comes back matters; NameNotFoundException means the app is
            // absent.
            PackageInfo packageInfo = pm.getPackageInfo(GOOGLE_PHOTOS_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
            return packageInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
