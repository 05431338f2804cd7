/*
 * Shows one locally stored project as a tile with a teaser image and a popup menu of project
 * actions. Each time the view is populated it starts a background load of the teaser bitmap,
 * interrupting any load still running, and applies the result on the main thread. Menu entries
 * hand off to static action methods that take the context and services explicitly plus an optional
 * onDone callback, so code outside the view can run the same rename, restore, upload and export
 * flows. Export chains several tasks: a background scan for online sources, a user choice on the
 * main thread, an optional background step that brings sources online, then the export itself or
 * cleanup on failure.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.actions.ProjectAction;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.service.projects.UtilServiceProjects;
import de.brilaro.cewe.applib.core.sources.Common;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.cewe.applib.core.ui.task.developercfg.DialogProjectFSCHK;
import de.brilaro.cewe.applib.core.utils.NewlineFilter;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.Pair;
import de.brilaro.dsError.UtilDSError;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.LoggerFactory;

import std.Err;
import std.Features;
import std.Function;
import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTSnapshot;
import std.datasource.abstractions.dao.Snapshot;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryTransactionTags;

public class ViewProjectLocal extends ViewProject {
    /**
     * Starts as an unset settable task so the first loadTeaserImage call can interrupt it without
     * a null check. Each load replaces this field inside synchronized(this), so only the most
     * recent task is kept here.
     */
    Task<Bitmap> mLoadTeaserImage = Task.SettableTask.create();

    public ViewProjectLocal(Context context, AbsAnalyticsCewe analytics, ServiceProjects serviceProjects,
                            ProjectsDataSet dataset) {
        super(context, analytics, serviceProjects, dataset);

    }

    @Override
    protected void populateView() {
        super.populateView();
        // The teaser is reloaded after every populate, because the base class may now show a
        // different project id than before.
        loadTeaserImage(getProjectId());
    }

    @Override
    protected void populateView(String text) {
        super.populateView(text);
        loadTeaserImage(getProjectId());
    }

    @Override
    protected String getPrimaryProjectId() {
        // A local tile addresses its own project, so every menu action below works on
        // getProjectId().
        return getProjectId();
    }

    @Override
    protected void onOpenMenu(PopupMenu popupMenu) {
        super.onOpenMenu(popupMenu);
        // Postcards get no rename entry. They are also cloned without a title prefix further down.
        if (getProjectType() != ProjectType.POSTCARD) {
            popupMenu.getMenu().add(R.string.pm_action_rename).setOnMenuItemClickListener(item -> {
                onRename();
                return true;
            });
        }
        // Snapshots are read synchronously, once, when the menu opens; getSnapshots loads the
        // project data source on the calling thread. The restore listener captures this list, so
        // the dialog shows the snapshots as they were when the menu opened.
        final List<Snapshot> snapshots = getSnapshots();
        MenuItem restore = popupMenu.getMenu().add(R.string.pm_action_restore).setOnMenuItemClickListener(item -> {
            onRestore(snapshots);
            return true;
        });

        // With zero or one snapshot the restore entry is still added but disabled; it is enabled
        // only when there are at least two.
        if (snapshots.size() > 1) {
            restore.setEnabled(true);
        } else {
            restore.setEnabled(false);
        }

        popupMenu.getMenu().add(R.string.duplicate_project).setOnMenuItemClickListener(item -> {
            getAnalytics().eventProject(ProjectAction.COPY);
            final ProjectType type = getProjectType();
            // The null check matters: getProjectType() may return null, and then the project is
            // cloned with the localized "copy of" title like any other non-postcard.
            if (type != null && type.equals(ProjectType.POSTCARD)) {
                getServiceProjects().clone(getPrimaryProjectId(), Optional.none());
            } else {
                getServiceProjects().clone(getPrimaryProjectId(),
                        Optional.some(getContext().getString(R.string.pm_copy_of)));
            }
            return true;
        });

        // The upload entry is offered only when the source manager knows a source with this id.
        Optional<ISourceManager.ISource> cwcloudSource =
                SM.get().getSourceBySourceId("SourceCWCloud");
        if (cwcloudSource.isPresent()) {
            popupMenu.getMenu().add(R.string.online_projects_upload).setOnMenuItemClickListener(item -> {
                onUpload(getContext(), getPrimaryProjectId(), null);
                return true;
            });
        }

        popupMenu.getMenu().add(R.string.editor_contextmenu_delete).setOnMenuItemClickListener(item -> {
            onDelete(false);
            return true;
        });

        popupMenu.getMenu().add(R.string.pm_action_export).setOnMenuItemClickListener(item -> {
            onExport();
            return true;
        });
        // The filesystem check entry is added only while this feature flag is active.
        if (Features.isActive(AbsApplicationCewe.FeaturesCEWE.ShowProjectFSCHK)) {

            popupMenu.getMenu().add(R.string.pm_project_fs_check).setOnMenuItemClickListener(item -> {
                // The data source is loaded only to learn its folder. If loading fails, the error
                // is logged and no dialog appears.
                Result<DataSource, DSErr> dataSourceResult =
                        getServiceProjects().getWorkspace().loadProjectDataSource(getPrimaryProjectId());
                dataSourceResult.logErr();
                dataSourceResult.ifOk((Function<Result<None, DSErr>, DataSource>)
                        dataSource -> {
                            final WIZDataSource wizDataSource = (WIZDataSource) dataSource;
                            final File folder = wizDataSource.getWiz().getFolder();
                            // The data source is destroyed before the check dialog opens, so it
                            // stays open only long enough to read the folder path.
                            wizDataSource.destroy();
                            DialogProjectFSCHK.show(getContext(), folder);
                            return Result.none();
                        });
                return true;
            });
        }
    }

    /**
     * Runs the upload after the mobile-data check. A non-cancelable waiting dialog wraps the push
     * of a one-element project list. onDone may be null; when given, it runs from the push
     * callback whatever the push result was.
     */
    static void onUpload(Context ctx, String prjId, Runnable onDone) {
        UtilServiceProjects.runWithMobileDataCheck(ctx, () -> {
            WaitingDialog.forRunnable(ctx, false, null, () -> {
                final List<String> projectIds = Collections.singletonList(prjId);
                UtilServiceProjects.push(projectIds, ctx, result -> {
                    if (onDone != null) {
                        onDone.run();
                    }
                });
            });
        });
    }

    /**
     * Any running teaser load is interrupted before a new one starts. The lock makes the interrupt
     * and the replacement of mLoadTeaserImage happen as one step when two populate calls race.
     */
    private void loadTeaserImage(String projectId) {
        synchronized (this) {
            mLoadTeaserImage.interrupt();
            // Read on the calling thread before the background task starts, so the loader receives
            // a fixed resource id.
            final int narrowSizeRes = getImageMissingRes();
            // The loader thread sets this flag and the main-thread callback reads it. It decides
            // how the bitmap is scaled.
            final AtomicBoolean isImageNarrow = new AtomicBoolean();
            mLoadTeaserImage = Task.create(Exec.inLimitedBackground(), () -> {
                try {
                    return Result.ok(
                            ViewProjectDetails.loadProjectPreviewOrError(getContext(), getModelDTO(), getServiceProjects(),
                                    mImagePreviewSize, mImagePreviewSize, narrowSizeRes, isImageNarrow));
                } catch (InterruptedException e) {
                    // Interruption is turned into an Interrupted AsyncErr result instead of an
                    // exception. The done callback then treats it like any other error.
                    return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, e));
                }
            });

            // Runs on the main thread because it touches the ImageView. A narrow image is scaled
            // with FIT_CENTER, any other with CENTER, and an error clears the bitmap.
            mLoadTeaserImage.whenDone(Exec.inMain(), result -> {
                if (result.isOk()) {
                    if (isImageNarrow.get()) {
                        getImagePreview().setScaleType(ImageView.ScaleType.FIT_CENTER);
                    } else {
                        getImagePreview().setScaleType(ImageView.ScaleType.CENTER);
                    }
                    getImagePreview().setImageBitmap(result.get());
                } else {
                    getImagePreview().setImageBitmap(null);
                }
                return result;
            });
        }
    }

    private void onRename() {
        onRename(getContext(), getModel().getDTO(),
                getPrimaryProjectId(), getServiceProjects(), null);
    }

    /**
     * Builds the rename dialog in code: a vertical layout holding a message and an edit field
     * prefilled with the current display name, or empty when the DTO has none. The field is a
     * plain text input with an IME Done action. Cancel only dismisses the dialog.
     */
    public static void onRename(Context ctx, final DTO projectDTO, final String projectId,
                                ServiceProjects serviceProjects, Runnable onDone) {
        final LinearLayout linearLayout = new LinearLayout(ctx);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        final TextView message = new TextView(ctx);
        message.setText(R.string.dlg_rename_project_message);

        final EditText editText = new EditText(ctx);
        final String displayName = projectDTO.get(DTDisplayName.class, "");
        editText.setText(displayName);
        editText.setFilters(new InputFilter[]{new NewlineFilter()});
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);

        linearLayout.addView(message);
        linearLayout.addView(editText);
        int padding = UIProperties.GetPadding();
        linearLayout.setPadding(padding, padding, padding, padding);

        final Dialog dlg = Dlg.buildContent(ctx)
                .setContent(linearLayout)
                .setTitle(R.string.dlg_rename_project)
                .addButtonCancel(Dialog::dismiss_2)
                .addButton(TextRes.from(R.string.dlg_rename_project_btn), dialog -> {
                    final String newTitle = editText.getText().toString();

                    // A name that is blank after trimming, such as "   ", is not applied and is
                    // only logged. Either way the dialog closes and onDone runs. A non-blank name
                    // is passed on untrimmed, so " Trip " keeps its spaces.
                    if (!newTitle.trim().isEmpty()) {
                        serviceProjects.rename(projectId, newTitle);
                    } else {
                        LoggerFactory.getLogger(ViewProjectLocal.class).info("rename ignored, "
                                + "because the new name is empty");
                    }
                    dialog.dismiss_2();
                    if (onDone != null) {
                        onDone.run();
                    }
                })
                .setCancelable(true)
                .create();

        dlg.show_2();

    }

    private List<Snapshot> getSnapshots() {
        return getSnapshots(getContext(), getServiceProjects(), getPrimaryProjectId());
    }

    /**
     * Opens the project data source, lists every transaction tag through the master query, and
     * parses each snapshot message as JSON. Save snapshots are kept only when they were made on
     * this device; remote merges are kept from any device. If the data source cannot be loaded,
     * the result is an empty list.
     */
    public static List<Snapshot> getSnapshots(Context ctx, ServiceProjects serviceProjects, String prjId) {
        final List<Snapshot> snapshotList = new ArrayList<>();

        final Result<DataSource, DSErr> loadProjectResult =
                serviceProjects.getWorkspace().loadProjectDataSource(prjId);
        loadProjectResult.logErr();

        // This device's ANDROID_ID, compared against desc.deviceId recorded in save snapshots.
        final String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (loadProjectResult.isOk()) {
            final Result<List<DTO>, DSErr> listResult =
                    DS.list(loadProjectResult.get(),
                            Queries.getMaster(QueryTransactionTags.class).create(DSQuery.ProjectionBuilder.all()));
            listResult.logErr();
            if (listResult.isOk()) {
                for (DTO t : listResult.get()) {
                    final Result<Snapshot, DSErr> resolveSnapshot = t.get(DTSnapshot.class);
                    resolveSnapshot.assertOk();
                    final Snapshot snapshot = resolveSnapshot.get();
                    final JSONObject jsonObject = new JSONObject(snapshot.getMessage());
                    final String type = jsonObject.optString("type", "");

                    final String deviceId;
                    // A message without a "desc" object gets an empty device id rather than null,
                    // so equals() below is safe to call.
                    final JSONObject descJson = jsonObject.optJSONObject("desc");
                    if (descJson != null) {
                        deviceId = descJson.optString("deviceId", "");
                    } else {
                        deviceId = "";
                    }

                    // The type is matched by substring, not equality, so any type string that
                    // contains one of these markers qualifies. Types matching none of the markers
                    // are dropped.
                    if (type.contains("CWPPSaveNormal") || type.contains("CWPPSaveCrash") || type.contains("CWWorkspace")) {
                        if (deviceId.equals(androidId)) {
                            snapshotList.add(snapshot);
                        }
                    } else if (type.contains("RemoteMerge")) {
                        snapshotList.add(snapshot);
                    }
                }
            }
            // The data source is destroyed whether or not listing succeeded, because it was opened
            // only for this query.
            Lang.destroy(loadProjectResult.get());
        }

        // Sorted oldest first by timestamp. The restore dialog lists the snapshots in this same
        // order, and that order maps list rows to snapshots.
        Collections.sort(snapshotList, (lhs, rhs) -> Long.compare(lhs.getTimestamp(), rhs.getTimestamp()));
        return snapshotList;
    }

    private void onRestore(List<Snapshot> snapshots) {
        onRestore(getContext(), getServiceProjects(), getModel().getDTO(),
                getPrimaryProjectId(), snapshots, mSdf, getAnalytics(), null);
    }

    /**
     * Builds one formatted timestamp label per snapshot in list order, so a checked row position
     * is also the index into snapshots. The snapshot whose id equals the project's current
     * revision (DTRevision) is checked in advance. Confirming records the analytics event,
     * restores the chosen snapshot through the service, then runs onDone.
     */
    public static void onRestore(Context ctx, ServiceProjects serviceProjects, DTO dto, String primaryProjectId,
                                 List<Snapshot> snapshots, SimpleDateFormat sdf, AbsAnalyticsCewe analytics,
                                 Runnable onDone) {
        final String prjRev = dto.get(DTRevision.class, "");
        final List<String> snapshotDesc = new ArrayList<>();
        for (Snapshot snap : snapshots) {
            final String format = ViewProject.formatTimestamp(sdf, new Date(snap.getTimestamp()));
            snapshotDesc.add(format);
        }
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(ctx,
                android.R.layout.simple_list_item_single_choice, android.R.id.text1, snapshotDesc);

        // Stays -1 when no snapshot id matches the revision, and then no row is pre-checked.
        int checkedSnapIndex = -1;
        for (int i = 0; i < snapshots.size(); i++) {
            Snapshot s = snapshots.get(i);
            if (s.getId().equals(prjRev)) {
                checkedSnapIndex = i;
                break;
            }
        }

        final ListView listView = new ListView(ctx);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        final AlertDialog canvasSnapDialog = builder.setTitle(R.string.pm_action_restore)
                .setView(listView)
                .setPositiveButton(R.string.pm_action_restore, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no row checked, nothing is restored and onDone is not called.
                        if (listView.getCheckedItemPosition() == -1) {
                            return;
                        }
                        dialog.dismiss();
                        Snapshot snapshot = snapshots.get(listView.getCheckedItemPosition());
                        analytics.eventProject(ProjectAction.RESTORE);
                        serviceProjects.restore(primaryProjectId, snapshot);

                        if (onDone != null) {
                            onDone.run();
                        }
                    }
                })
                .create();


        // The adapter and checked row are set after create() and before show(). setSelection
        // scrolls the current revision into view, for example row 3 of 5.
        listView.setAdapter(arrayAdapter);
        if (checkedSnapIndex != -1) {
            listView.setSelection(checkedSnapIndex);
            listView.setItemChecked(checkedSnapIndex, true);
        }
        canvasSnapDialog.show();
    }

    private void onExport() {
        onExport(getContext(), getModel().getDTO(), getPrimaryProjectId(), getAnalytics(), getServiceProjects(), null);
    }

    /**
     * Shows the export chooser. The select button does nothing while validatePath() fails, and the
     * dialog stays open. On a valid path the name is trimmed and gets ".cwx" appended if missing,
     * e.g. " Trip " becomes "Trip.cwx". The suffix check is case-sensitive, so "a.CWX" becomes
     * "a.CWX.cwx".
     */
    public static void onExport(Context ctx, DTO projectDTO, String projectId, AbsAnalyticsCewe analytics,
                                ServiceProjects serviceProjects, Runnable onDone) {

        final ViewExportProject viewExportProject = new ViewExportProject(ctx, projectDTO);
        final Dialog dialog = Dlg.buildContent(ctx)
                .disableScrollView()
                .setContent(viewExportProject, Gravity.FILL)
                .setSizeSpec(DialogBuilderContent.SizeSpecDlg.weightWidth(UIProperties.pt(0.6f, 0.7f, 0.9f)))
                .setTitle(TextRes.from(R.string.pm_action_export))
                .addButtonCancel(Dialog::dismiss_2)
                .addButton(TextRes.from(R.string.view_dirchooser_select), d -> {
                    if (viewExportProject.validatePath()) {
                        String outputFileName = viewExportProject.getFileName().trim();
                        if (!outputFileName.endsWith(".cwx")) {
                            outputFileName += ".cwx";
                        }
                        final File file = new File(viewExportProject.getCurrentPath(), outputFileName);

                        analytics.eventProject(ProjectAction.EXPORT);
                        // An empty placeholder file is created at once and announced to the media
                        // scanner. A creation failure is only logged and export continues. If a
                        // later step fails or is cancelled, the file is deleted.
                        try {
                            file.createNewFile();
                        } catch (IOException e) {
                            LoggerFactory.getLogger(ViewProjectLocal.class)
                                    .warn("failed to allocate empty dummy file: ", e);
                        }
                        notifyFile(ctx, file);
                        d.dismiss_2();

                        // scan the project for content of online sources
                        final Task<Collection<String>> dmsTask = Task.create(Exec.inLimitedBackground(), () -> {
                            // A scan error is turned into a failed AsyncErr, so the next step can
                            // pass it along as a plain error result.
                            return Common.scanProjectForOnlineSources(serviceProjects.getWorkspace(), projectId)
                                    .ifErr(err -> AsyncErr.failed(err));
                        });
                        // The scan shows a progress dialog that the user cannot cancel.
                        Dlg.showTask(ctx, Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, dmsTask);

                        // Bridges the dialog callbacks into the task chain. The pair holds the
                        // online source ids and a flag: true exports as is, false brings the
                        // sources online first. It completes with an error when the scan failed or
                        // the dialog was dismissed with a true flag.
                        final Task.SettableTask<Pair<Collection<String>, Boolean>> userChoice = Task.SettableTask.create();
                        dmsTask.whenDone(Exec.inMain(), result -> {
                            if (result.hasErr()) {
                                userChoice.set(Result.err(result.getErr()));
                                return Result.err(result.getErr());
                            } else {
                                // With no online sources the choice is made at once, keeping the
                                // project as is, and no dialog is shown.
                                if (result.get().isEmpty()) {
                                    userChoice.set(Result.ok(new Pair<>(result.get(), true)));
                                    return Result.none();
                                }
                                String msg = "";
                                for (String dsId : result.get()) {
                                    // Source names are joined with ", " and the "cwcloud" name is
                                    // upper-cased. For ids [cwcloud, other], msg becomes "<CWCLOUD
                                    // NAME>, <other name>" before it is inserted into the
                                    // localized question.
                                    final String sourceName = ctx.getString(SM.get().
                                            guessSourceByDataSourceId(dsId).asNullable().getResIdName());
                                    String formattedName = sourceName;
                                    if (dsId.equals("cwcloud")) {
                                        formattedName = sourceName.toUpperCase();
                                    }
                                    if (msg.isEmpty()) {
                                        msg = formattedName;
                                    } else {
                                        msg += ", " + formattedName;
                                    }
                                }
                                msg = ctx.getResources().getString(R.string.export_project_include_external_sources, msg);
                                Dlg.buildMessage(ctx)
                                        .setMessage(msg)
                                        .addButton(R.string.cmp_advertisement_button_no, new de.brilaro.android.core.ui.dialogs.OnClickListener() {
                                            @Override
                                            public void onClick(Dialog dialog) {
                                                // This button completes the choice with flag true:
                                                // export as is, without bringing sources online.
                                                userChoice.set(Result.ok(new Pair<>(result.get(), true)));
                                                dialog.dismiss_2();
                                            }
                                        })
                                        .addButton(R.string.online_projects_download, new de.brilaro.android.core.ui.dialogs.OnClickListener() {
                                            @Override
                                            public void onClick(Dialog dialog) {
                                                // This button completes the choice with flag false:
                                                // the sources are brought online before export.
                                                userChoice.set(Result.ok(new Pair<>(result.get(), false)));
                                                dialog.dismiss_2();
                                            }
                                        })
                                        .setCancelable(true)
                                        .setOnDismissListener(new Dialog.ListenerOnDismiss() {
                                            @Override
                                            public void onDismiss(Dialog dialog, boolean b) {
                                                // A dismissal reported with true becomes an
                                                // Interrupted error. The last step then deletes the
                                                // placeholder file without showing an error dialog.
                                                if (b) {
                                                    userChoice.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted)));
                                                }
                                            }
                                        })
                                        .create().show_2();
                            }
                            // the user choice is set by the dialog callbacks
                            return Result.none();
                        });

                        final Task<Pair<Collection<String>, Boolean>> offlineMakeTask =
                                userChoice.whenDone(Exec.inBackground(), result -> {
                                    if (result.hasErr()) {
                                        return result;
                                    } else {
                                        if (result.get().getSecond()) {
                                            // the user chose not to bring the sources online
                                            return result;
                                        }
                                        final Result<None, Err> onlineResult =
                                                Common.bringSourcesOnline(ctx, result.get().getFirst());
                                        if (onlineResult.isOk()) {
                                            return result;
                                        } else {
                                            return AsyncErr.failed(onlineResult.getErr());
                                        }
                                    }
                                });

                        // The final step runs on the main thread. Any error deletes the
                        // placeholder file and shows an error dialog unless it was an interrupt.
                        // On success the service writes the export into the file with the chosen
                        // flag, and onDone runs only on this path.
                        offlineMakeTask.whenDone(Exec.inMain(), result -> {
                            if (result.hasErr()) {
                                file.delete();
                                if (!UtilDSError.isInterrupt(result.getErr())) {
                                    Dlg.fixShowError(ctx, result.getErr(), Optional.some(new DefaultSourceNameProvider()));
                                }
                                return Result.err(result.getErr());
                            }
                            serviceProjects.export(projectId, file, result.get().getSecond());
                            if (onDone != null) {
                                onDone.run();
                            }
                            return Result.none();
                        });
                    }
                })
                .setCancelable(true)
                .create();
        dialog.show_2();
    }

    private void notifyFile(File file) {
        notifyFile(getContext(), file);
    }

    /**
     * Notifies the media scanner about the given file.
     */
    protected static void notifyFile(Context ctx, File file) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        intent.setData(contentUri);
        ctx.sendBroadcast(intent);
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Wraps a project id and the project service so a data source can be loaded on demand. Each
     * provideSource call loads a fresh data source, and the caller must pass it back to
     * returnSource, which destroys it. getProvidable reports dsId, not the project id.
     */
    static class DeferringDataSourceAllocator {

        String dsId;
        String prjId;
        ServiceProjects serviceProjects;

        DeferringDataSourceAllocator(String dsId, String prjId, ServiceProjects serviceProjects) {
            this.dsId = dsId;
            this.prjId = prjId;
            this.serviceProjects = serviceProjects;
        }

        public String getProvidable() {
            return this.dsId;
        }

        public Result<DataSource, DSErr> provideSource() {
            return this.serviceProjects.getWorkspace().loadProjectDataSource(this.prjId);
        }

        public void returnSource(DataSource source) {
            Lang.destroy(source);
        }
    }
}
