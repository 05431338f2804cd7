package de.brilaro.android.sourcemanager;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.views.ViewSplitter;

import java.util.ArrayList;
import java.util.List;

import std.Err;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;

/**
 * Static entry point around a single ISourceManager. init must run exactly once before any call to
 * get or the other helpers.
 */
public class SourceManager {

    protected SourceManager() {

    }

    /**
     * Written only by init and never cleared. No locking is done, so init should complete before
     * other threads call get.
     */
    private static ISourceManager sSourceManager;

    /**
     * Executes an initialization of SourceManager and prepares it to use it.
     * Be sure to execute this method as quick as possible.
     */
    public static ISourceManager init() {
        if (sSourceManager != null) {
            throw new IllegalStateException("Source Manager has to be initialized only once!");
        }
        sSourceManager = new ImplSourceManager();
        return sSourceManager;
    }

    /**
     * returns the source manager  singleton
     */
    public static ISourceManager get() {
        if (sSourceManager == null) {
            throw new IllegalStateException("Source Manager has not been initialized yet!");
        }
        return sSourceManager;
    }

    public static DataSourcePool getDSP() {
        return get().getDataSourcePool();
    }

    /**
     * Returns simple a DTO matching the given identity id.
     * <p>
     * This will only succeed if there was a prior cached request. See {@code SourceManager.getDTO(Id id, boolean useDTOCache)} if you really want
     * to enforces a request to related data source.
     */
    public static Result<DTO, DSErr> getDTO(Id id) {
        // An id without a structural parent is a data source root. It has no DTO, so the pool is
        // not asked.
        if (!id.getStructuralParent().isPresent()) {
            // this is a dataSource Root (no dto)
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "not found: " + id.toString()));
        }
        return DS.get(getDSP(), id);
    }

    /**
     * When useDTOCache is false, the DTO is read straight from the data source that owns the id.
     * That path skips the root check, and an unknown data source id gives ResourceNotFound.
     */
    public static Result<DTO, DSErr> getDTO(Id id, boolean useDTOCache) {
        if (useDTOCache) {
            return getDTO(id);
        } else {
            Optional<DataSource> dsOptional = getDSP().getDataSource(id);
            if (dsOptional.isPresent()) {
                DataSource ds = dsOptional.get();
                return DS.get(ds, id);
            }
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "the data source is unkown: '" + id.getDataSourceId() + "'"));
        }
    }

    /**
     * With this wrapper method it is possible to make sure to get a specific matching DTO for an Identity, and it is possible to execute
     * required user needed dialog interaction (to log in odes not exist).
     *
     * @param ctxProvider - provider for Context
     * @param id          - the identity id of the requested DTO
     * @param settings    - is there a Dialog design, do we ask so save ids...ect..
     * @return Task return DTO or err
     */
    public static Task<DTO> ensureDTO(final ContextProvider ctxProvider, final Id id, ErrHandlerSettings settings) {
        // Returned at once and completed later, either with the DTO or from the error handler
        // callbacks. It stays unset until onFailed or onSuccessful is called, or no error
        // handler can be had.
        final Task.SettableTask<DTO> result = Task.SettableTask.create();

        Task.create(Exec.inBackground(), () -> {
            Result<DTO, DSErr> dtoResult = getDTO(id, settings.isUseDTOCache());
            if (dtoResult.isOk()) {
                result.set(Result.ok(dtoResult.get()));

            } else {
                final DSErr dsErr = dtoResult.getErr();
                get().getErrHandler(ctxProvider, id, dsErr.asException(), settings).whenDone(Exec.inLimitedBackground(), pResult -> {
                    if (pResult.hasErr()) result.set(AsyncErr.failed(dsErr));
                    pResult.assertOk();

                    IErrorHandler parser = pResult.get();
                    parser.handleError(new IErrorHandler.OnHandleErrorListener() {
                        @Override
                        public void onStart(Id id) {
                        }

                        @Override
                        public List<Id> getSimilarFails(Id id, Err err) {
                            // No similar failures are reported and no extra search dialog buttons
                            // are offered.
                            return new ArrayList<>();
                        }

                        @Override
                        public List<ErrHandlerBuilder.ButtonData> getAdditionalSearchDialogButtons(Id id, Err err) {
                            return new ArrayList<>();
                        }

                        @Override
                        public void onFailed(Id id, Err err) {
                            // all attempts to fix the error failed
                            result.set(AsyncErr.failed(err));
                        }

                        @Override
                        public void onSuccessful(Id id, DTO dto) {
                            // the error was fixed, the data can be read now
                            result.set(Result.ok(dto));
                        }
                    });
                    return Result.none();
                });
            }
            // This result only ends the background job; callers receive the outcome through the
            // returned task.
            return Result.none();
        });

        return result;
    }

    /**
     * Converts ids and dataSourceIds in a more readable format
     * e.g.: dataSourceId = cdpc:jdoe@cloud.example => Nextcloud Example
     *       Id.path = /message/2017/11/badge.svg => message/2017/11
     */
    public static String guessMostReadableSourceAndPath(Context ctx, Id id) {
        Optional<ISourceManager.ISource> src = get().guessSourceByDataSourceId(id.getDataSourceId());
        // If no source matches the data source id, the prefix is empty and only the path is
        // returned.
        String s = src.isPresent() ? ctx.getString(src.get().getResIdName()) + '/' : "";
        s += getMostReadablePath(id);

        return s;
    }

    public static String getMostReadablePath(Id id) {
        return getMostReadablePath(null, id);
    }

    /**
     * Walks from id up through DTParentId links, putting each readable name in front of the path.
     * For example, "2017" whose parent is "message" gives "message/2017". Returns null if the
     * first lookup fails and no name was found; recursion depth equals the number of ancestors.
     */
    private static String getMostReadablePath(String path, final Id id) {
        final Result<DTO, DSErr> resultDTO = SM.getDTO(id);

        if (!resultDTO.isOk()) {
            return path;
        }

        String tempName = DS.getReadableName(resultDTO.get());
        // Null or empty names are skipped, so the path never gets an empty segment or a doubled
        // slash.
        if (tempName != null && tempName.length() > 0) {
            if (path == null) {
                path = tempName;
            } else {
                path = tempName + '/' + path;
            }
        }
        if (!resultDTO.get().get(DTParentId.class).isOk()) {
            return path;
        }
        return getMostReadablePath(path, resultDTO.get().get(DTParentId.class).get());
    }

    /**
     * Shows a generic settings dialog from all registered sources which render a settings view.
     * <p>
     * Contract: returns Dialog or ILLegalState (never null).
     *
     * @param anchorView  may be null or anchor target
     */
    public static Dialog showSettingsDialog(final ContextProvider ctxProvider, View anchorView) {
        return showSettingsDialog(ctxProvider, anchorView, true);
    }

    public static Dialog showSettingsDialog(final ContextProvider ctxProvider, View anchorView, final boolean animateViewSwitch) {
        final Context context = ctxProvider.getContext();
        final LayoutFrame lMain = new LayoutFrame(context);
        final LinearLayout llSettings = new LinearLayout(context);
        llSettings.setOrientation(LinearLayout.VERTICAL);
        // The settings list is the initial content; enabledLoading replaces it with a spinner in
        // the same frame.
        lMain.switchView(llSettings);

        final List<ISourceManager.ISource> sources = get().getSources();
        if (sources.size() < 0) {
            return null;
        }
        final Dialog dlgSettings = Dlg.buildContent(context)
                .setContent(lMain)
                .setAnchor(anchorView)
                .create().show();

        // The dialog is already showing here, so source views are added to a visible dialog.
        // Invisible sources contribute nothing.
        for (final ISourceManager.ISource src : sources) {
            if (!src.isVisible()) {
                continue;
            }
            View view = src.getSettingsView(ctxProvider, new ISourceManager.SettingsOwner() {
                @Override
                public void closeSettings() {
                    if (dlgSettings != null) {
                        dlgSettings.dismiss();
                    }
                }

                @Override
                public void enabledLoading(boolean enabled) {
                    if (!enabled) {
                        lMain.switchView(llSettings, animateViewSwitch);
                        return;
                    }
                    ProgressBar progressBar = new ProgressBar(context);
                    progressBar.setIndeterminate(true);
                    lMain.switchView(progressBar, animateViewSwitch);
                }

                @Override
                public boolean isLoadingEnabled() {
                    // Loading counts as enabled whenever the frame shows anything other than the
                    // settings list.
                    return lMain.getContentView() != llSettings;
                }

            });
            if (view != null) {
                llSettings.addView(view);
            }
        }
        final int childCount = llSettings.getChildCount();
        for (int i = 1; i < 2 * childCount - 1; i += 2) {

            final ViewSplitter splitter = new ViewSplitter(context, Color.rgb(223, 223, 223));
            llSettings.addView(splitter, i);
        }
        // The dialog is dismissed and an exception thrown if no visible source returned a settings view.
        if (llSettings.getChildCount() < 1) {
            dlgSettings.dismiss();
            throw new IllegalStateException("There are no Settings!");
        }
        return dlgSettings;
    }


}
