/*
 * Relinks missing resource ids through a chain of three dialogs. A start dialog lets the user pick
 * data sources, preselected from the ids' own data source ids. A progress dialog then runs the
 * search as two background tasks, and a result dialog reports how many ids got candidates. The
 * search visits each selected data source in turn: it first resolves every id through the cache,
 * then asks the source's blob locator or, lacking one, runs a generic scored blob search, and
 * keeps only DTOs that SM.ensureDTO can load. The caller's SettableFuture is shared by all three
 * dialogs; it gets the id-to-candidates map when the result dialog is dismissed, or fails with
 * InterruptedException on cancel or an extra button.
 */
package de.brilaro.android.sourcemanager.dslinker;

import android.content.Context;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.DialogProgress;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ErrHandlerBuilder;
import de.brilaro.android.sourcemanager.ErrHandlerSettings;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.R;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.ExceptionCallback;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.HandlerFactory;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.lang.ComposedProgress;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.core.lang.RefInt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.LoggerFactory;

import std.BinaryFunction;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSStatic00PublicDeclarations;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTHashMD5;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSBlobLocator;
import std.datasource.implementations.DataSourceCache;

/**
 * Holds static helpers only; the private constructor keeps it from being instantiated.
 */
public class DSLinkerDialogBuilder {
    private DSLinkerDialogBuilder() {
    }

    /**
     * Returns every missing id mapped to the readable candidates merged from all data sources, or
     * null if the callback is interrupted once a data source has finished. With no data sources
     * the loop never runs and an empty map comes back.
     */
    static HashMap<Id, List<DTO>> getMissingResources(final ContextProvider perm, final ProgressCallback<Float> callback, DataSourcePool allDataSources, final List<Id> missingResIds) {
        RefInt curDs = new RefInt(0);
        HashMap<Id, List<DTO>> out = new HashMap<>();
        // Each data source gets an equal slice of the overall progress. With 4 sources the unit is
        // 0.25, so the third one (curDs 2) reports inside 0.5 to 0.75.
        final float unitPerDataSource = 1.0f / allDataSources.getDataSources().size();
        for (DataSource ds : allDataSources.getDataSources()) {

            // calculate the individual progress
            float startProgress = curDs.get() * unitPerDataSource;
            // Everything reported for this source goes through this callback, so it stays inside
            // the source's slice.
            final ProgressCallback<Float> myProgress = ComposedProgress.interval(callback, startProgress, startProgress + unitPerDataSource);

            Result<HashMap<Id, List<DTO>>, DSErr> res = ds.execute(DataSource.IsolationLevel.None, tx -> {
                // for all pure DTOs to search for (and completely match)
                final List<DTO> dtosForGenericSearch = new ArrayList<>(8);

                // Created fresh for each data source; the results only meet across sources when
                // they are merged into out.
                final HashMap<Id, List<DTO>> alreadyFound = new HashMap<>();

                // The cache and locator pass uses the first third of this source's slice, the
                // generic search the middle third and the readability filter the last third.
                final  ProgressCallback<Float> progressLoopFindDTO = ComposedProgress.interval(myProgress, 0.0f, .33f);
                // first try to resolve all missing ids from the cache
                // and adopt any extra attributes it carries
                for (int i = 0; i < missingResIds.size(); i++) {
                    // This list is stored for every id even when nothing is located, so every
                    // missing id ends up as a key, possibly with an empty list.
                    List<DTO> myResult = new ArrayList<>();
                    // this is the pure missing DTO which should be somehow linked
                    Id id = missingResIds.get(i);
                    // probably we find additional infos...
                    Result<DTO, DSErr> missingDTOFromLinker = DataSourceCache.getDTO(VFS.getCache(), id);
                    DTO missingDTO;
                    if (missingDTOFromLinker.isOk()) {
                        missingDTO = missingDTOFromLinker.get();
                    } else {
                        // Without a cache hit, a minimal DTO is built on the id's own data source,
                        // carrying only the DTId to search for.
                        DTOBuilder b = DTOBuilder.define(id.getDataSourceId());
                        b.put(DTId.class, new DTId(id));
                        missingDTO = b.create();
                    }

                    LoggerFactory.getLogger(DSLinkerDialogBuilder.class).debug("checking {}...", missingDTO);
                    // if we have a locator, use it first
                    Result<List<DTO>, DSErr> locatedDTOs = null;
                    // A source that offers a DSBlobLocator handles the id directly. Otherwise the
                    // DTO is queued for one batched generic search after the loop.
                    if (tx.getAbstraction(DSBlobLocator.class).isOk()) {
                        DSBlobLocator locator = tx.getAbstraction(DSBlobLocator.class).get();
                        locatedDTOs = locator.locate(missingDTO, 3);
                    } else if(alreadyFound.get( missingResIds.get(i)) ==null ||alreadyFound.get( missingResIds.get(i)).isEmpty()){
                        dtosForGenericSearch.add(missingDTO);
                    }

                    // A failed locate is ignored, so the id keeps its empty list.
                    if (locatedDTOs != null) {
                        if (locatedDTOs.isOk()) {
                            myResult.addAll(locatedDTOs.get());
                        }
                    }
                    // A duplicate id in missingResIds replaces the list stored for its earlier
                    // occurrence.
                    alreadyFound.put(id, myResult);
                    // Reports i/size, so for 4 ids it sends 0, 0.25, 0.5 and 0.75; the phase never
                    // reports its own end.
                    progressLoopFindDTO.notifyProgress((float)i/(float)missingResIds.size());
                }

                // The generic search runs only when at least one id had no locator.
                if (dtosForGenericSearch.size() > 0) {
                    final ProgressCallback<Float> dtoProgress2 = ComposedProgress.interval(myProgress, .33f, .66f);
                    // without a blob locator, fall back to a generic search
                    // scored by hash and name equality
                    DSStatic00PublicDeclarations.BlobSearchConfig cfg = new DSStatic00PublicDeclarations.BlobSearchConfig(new BinaryFunction<Integer, DTO, DTO>() {
                        // Lives as long as this config and collects each distinct searched name
                        // seen so far. It serves only as a progress counter.
                        List<String> mKnownNames = new ArrayList<>();

                        @Override
                        public Integer apply(DTO searched, DTO actual) {
                            int score = 0;

                            String hash1 = searched.get(DTHashMD5.class, null);
                            String hash2 = actual.get(DTHashMD5.class, null);
                            if (hash1 != null && hash2 != null && hash1.equals(hash2)) {
                                // good chance, but its not a 100% guarantee
                                score += 9999;
                            }

                            // Filename equality is always a good hint: we advance the score by a few points
                            String name1 = DS.getReadableName(searched);
                            final String name2 = DS.getReadableName(actual);
                            if (name1 != null && !mKnownNames.contains(name1)) {
                                mKnownNames.add(name1);
                                // The fraction is distinct searched names seen over queued DTOs,
                                // so 2 names out of 4 queued DTOs reports 0.5 of the 0.33 to 0.66
                                // band.
                                dtoProgress2.notifyProgress((float) mKnownNames.size() / (float) dtosForGenericSearch.size());
                            }
                            if (name1 != null && name1.equals(name2)) {
                                score += 10;
                            }

                            return score;
                        }
                    });
                    // These caps are set on the config before the search starts; the search is
                    // handed the queued DTOs in a single call.
                    cfg.MAX_RESULTS = 1;
                    cfg.MAX_JOBS_IN_QUEUE = 10000;
                    // The search starts from an empty Id on this data source, and the results come
                    // back keyed by the searched DTOs.
                    Result<Map<DTO, List<DTO>>, DSErr> dtosByUserInputSpace = DS.locateBlobGeneric(ds, Id.createEmpty(ds.getId()), dtosForGenericSearch, cfg);
                    if (dtosByUserInputSpace.isOk()) {
                        for (Map.Entry<DTO, List<DTO>> ent :dtosByUserInputSpace.get().entrySet()) {
                            // Results are mapped back to the missing id through the searched DTO's
                            // DTId. They are appended to the list stored in the first loop, or put
                            // under a new list if that key is absent.
                            List<DTO> lst = alreadyFound.get(ent.getKey().get(DTId.class).get());
                            if (lst == null) {
                                ArrayList<DTO> entries = new ArrayList<>(ent.getValue());
                                alreadyFound.put(ent.getKey().get(DTId.class).get(), entries);
                            } else {
                                lst.addAll(ent.getValue());
                            }
                        }
                    }
                }

                return Result.ok(alreadyFound);
            });

            HashMap<Id, List<DTO>> alreadyFound = res.isOk() ? res.get() : new HashMap<>();
            // The id count as a float, so ++n/unitPerId runs 1/3, 2/3, 1 for 3 ids.
            final float unitPerId = alreadyFound.keySet().size();
            final ProgressCallback<Float> progressLoopFillDTO = ComposedProgress.interval(myProgress, 0.67f, 1.0f);
            int n =0;
            for (Id id2 : alreadyFound.keySet()) {
                List<DTO> oset = alreadyFound.get(id2);
                List<DTO> filteredSet = new ArrayList<>();
                for (DTO dto : oset) {
                    // Each candidate costs a blocking ensureDTO call, so this loop is the slow
                    // part for sources with many hits.
                    if (dtoReadable(perm, ds, dto)) {
                        filteredSet.add(dto);
                    }
                }
                // The first source to report an id owns the list in out; later sources append
                // their filtered candidates to that same list.
                if (!out.containsKey(id2)) {
                    out.put(id2, filteredSet);
                } else {
                    out.get(id2).addAll(filteredSet);
                }
                progressLoopFillDTO.notifyProgress(++n/unitPerId);
            }


            // Interruption is checked only here, after a whole data source is done. The null
            // return is how the caller tells a cancel apart from an empty result.
            if (callback.isInterrupted()) {
                return null;
            }
            curDs.incrementAfter();
        }

        return out;
    }

    /**
     * A DTO without a DTId is never readable. Otherwise it counts as readable only if
     * SM.ensureDTO, with the alternative path search and the DTO cache both turned off, succeeds.
     * The call awaits that result and so blocks the calling thread.
     */
    private static boolean dtoReadable(ContextProvider perm, DataSource ds, DTO dto) {
        Result<DTId, DSErr> id = dto.getAbstraction(DTId.class);
        if (id.isOk()) {
            ErrHandlerSettings settings = new ErrHandlerSettings();
            settings.disableSearchForAlternativePath();
            settings.disableDTOCache();
            if (SM.ensureDTO(perm, id.get().getValue(), settings).await().isOk()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the start dialog and returns the future at once. It is completed later by one of the
     * dialog buttons or by the result dialog.
     */
    public static ListenableFuture<HashMap<Id, List<DTO>>> showDialogStart(ContextProvider perm,
                                                                                  DataSourcePool allAvailable,
                                                                                  List<Id> missingRes,
                                                                                  List<ErrHandlerBuilder.ButtonData> additionalButtonsAfterSearch) {
        Context context = perm.getContext();
        final SettableFuture<HashMap<Id, List<DTO>>> future = SettableFuture.create();

        // since we have the ids, we can also guess the source manager ids
        ArrayList<String> preSelectedDataSources = new ArrayList<>(missingRes.size());
        for (Id id : missingRes) {
            String dataSourceId = id.getDataSourceId();
            if (!preSelectedDataSources.contains(dataSourceId)) {
                preSelectedDataSources.add(dataSourceId);
            }
        }

        // When the ids come from the camera roll or the albums source, SourceExplorer is
        // preselected as well, unless it already is.
        if (!preSelectedDataSources.contains("SourceExplorer") && (preSelectedDataSources.contains("SourceCameraRoll") || preSelectedDataSources.contains("SourceAlbums"))){
            preSelectedDataSources.add("SourceExplorer");
        }
        // The view lists every data source id known to SM. Only the ones the user keeps checked
        // are searched.
        final ViewStartScan viewStartScan = new ViewStartScan(context, SM.get().getDataSourceIds());
        viewStartScan.setMessage(context.getString(R.string.filesearch_start_message));
        viewStartScan.setSelection(preSelectedDataSources);
        final DialogBuilderContent b = DialogBuilderFactory.getInstance().newDialogBuilderContent(context)
                .setTitle(R.string.filesearch_start_title)
                .setContent(viewStartScan)
                .addButton(TextRes.from(R.string.cancel), dialog -> {
                    dialog.dismiss();
                    // Cancelling fails the future with InterruptedException, and no search is
                    // started.
                    future.setException(new InterruptedException());
                });
                if (additionalButtonsAfterSearch!=null) {
                    for (ErrHandlerBuilder.ButtonData buttonData : additionalButtonsAfterSearch) {
                        // Each extra button also fails the future before calling its listener with
                        // the scan view.
                        b.addButton(TextRes.from(buttonData.label), dialog -> {
                            dialog.dismiss();
                            future.setException(new InterruptedException());
                            if (buttonData.onClickListener != null) {
                                buttonData.onClickListener.onClick(viewStartScan);
                            }
                        });
                    }
                }
               Dialog dialog= b
                    .addButton(TextRes.from(R.string.button_okay), dialog1 -> {
                        dialog1.dismiss();
                        final List<String> sel = viewStartScan.getSelection();
                        Dialog myDialog = createDialogSearch(perm,allAvailable, sel, missingRes, additionalButtonsAfterSearch,  future);
                        myDialog.show();
                    })
                    .setCancelable(false)
                    .create();
        dialog.show();
        return future;

    }

    /**
     * Builds the progress dialog and starts the background work right away, but returns the dialog
     * unshown. The first task builds a pool of the selected, resolvable and logged-in sources, and
     * its callback then starts the linking task.
     */
    private static Dialog createDialogSearch(ContextProvider perm, DataSourcePool allAvailable,
                                             List<String> selection, List<Id> missingRes, List<ErrHandlerBuilder.ButtonData> additionalButtonsAfterSearch,
                                             SettableFuture<HashMap<Id, List<DTO>>> future) {
        Context context = perm.getContext();
        // The progress dialog's cancel button sets this flag, and the background callback's
        // isInterrupted reads it.
        final RefBoolean interruptedByUser = new RefBoolean();
        DialogProgress progress = DialogBuilderFactory.getInstance().newDialogBuilderProgress(context)
                .setTitle(TextRes.from(R.string.filesearch_search_title))
                .setIndeterminate(true)
                .addButton(R.string.cancel, (dialog) -> {
                    dialog.dismiss();
                    interruptedByUser.set(true);
                })
                .create();
        GCD.submit("collect sources", () -> {
            List<DataSource> availableAndSelected = new ArrayList<>();
            for (String sel : selection) {

                // Selected ids the pool cannot resolve are skipped silently.
                if (allAvailable.canResolve(sel)) {
                    availableAndSelected.add(allAvailable.getDataSource(sel).get());
                    LoggerFactory.getLogger(DSLinkerDialogBuilder.class).debug("using vfs to search {} ", sel);
                }

            }
            DataSourcePool dp = DataSourcePool.create(availableAndSelected.toArray(new DataSource[0]));
            dp.setCache(VFS.getCache());
            // Login may block, which is why the pool is prepared inside a GCD task.
            ensureAccess(dp, perm);
            return dp;
        }).addCallback(new PostFutureCallback<DataSourcePool>() {
            @Override
            protected void onCompleted(DataSourcePool linkPool) {
                ListenableFuture<HashMap<Id, List<DTO>>> future2 = GCD.submit("linking", () -> {
                    ProgressCallback<Float> callback = new ProgressCallback<Float>() {
                        private boolean mInterrupt;
                        // Starts true to match the setIndeterminate(true) the dialog was built
                        // with.
                        private boolean mUnkown = true;

                        @Override
                        public void notifyProgress(Float aFloat) {
                            HandlerFactory.getInstance().getDefaultHandler().post(() -> {
                                boolean prog = aFloat == -1;
                                if (mUnkown != prog) {
                                    mUnkown = prog;
                                    progress.setIndeterminate(prog);
                                }
                                if (mUnkown) {
                                    return;
                                }
                                progress.setProgress(aFloat);
                            });
                        }

                        @Override
                        public void interrupt() {
                            mInterrupt = true;
                        }

                        @Override
                        public boolean isInterrupted() {
                            // Either an interrupt() call or the cancel button counts, but
                            // getMissingResources only looks at it between data sources.
                            return mInterrupt || interruptedByUser.get();
                        }
                    };
                    progress.setListenerOnCanceled(() -> {
                        callback.interrupt();
                    });

                    HashMap<Id, List<DTO>> missingResources = getMissingResources(perm, callback, linkPool, missingRes);
                    // Throwing here fails future2, and its onFailed then fails the caller's
                    // future.
                    if (missingResources == null) {
                        // interrupted
                        throw new InterruptedException("by user");
                    }

                    for (Id id : missingResources.keySet()) {
                        List<DTO> dtos = missingResources.get(id);
                        if (dtos.size() > 0) {
                            LoggerFactory.getLogger(DSLinkerDialogBuilder.class).debug("matched {} -> {}", id, dtos.get(0));
                        } else {
                            LoggerFactory.getLogger(DSLinkerDialogBuilder.class).debug("not matched {}", id);
                        }
                    }
                    // Forces the bar to full before the result dialog replaces it.
                    callback.notifyProgress(1.0f);
                    return missingResources;
                });
                future2.addCallback(new ExceptionCallback());
                future2.addCallback(new PostFutureCallback<HashMap<Id, List<DTO>>>() {
                    @Override
                    protected void onCompleted(HashMap<Id, List<DTO>> result) {
                        progress.dismiss();
                        // The caller's future is completed only by the result dialog, not here.
                        createDialogDone(context, missingRes, additionalButtonsAfterSearch, result, future).show();
                    }

                    @Override
                    protected void onFailed(Throwable error) {
                        future.setException(error);
                        progress.dismiss();
                    }
                });
            }

            @Override
            protected void onFailed(final Throwable error) {
                HandlerFactory.getInstance().getDefaultHandler().post(() -> {
                    throw new RuntimeException(error);
                });
            }
        });
        return progress;
    }

    /**
     * Counts ids with at least one candidate (pue) and ids with none (imp). With 5 ids of which 3
     * have candidates, the message says 3 out of 5. The extra buttons appear only if the first
     * missing id got no candidate.
     */
    static Dialog createDialogDone(Context context, List<Id> missingRes, List<ErrHandlerBuilder.ButtonData> additionalButtonsAfterSearch, HashMap<Id, List<DTO>> result, SettableFuture<HashMap<Id, List<DTO>>> future) {
        int pue = 0;
        int imp = 0;
        final Id recentlyMissedId = Collections.first(missingRes);
        boolean found = false;
        for(Map.Entry<Id, List<DTO>> ent : result.entrySet()){
            List<DTO> v = ent.getValue();
            if (v.size() > 0) {
                // found is true only when the first id in missingRes is among the keys with
                // candidates.
                found |= ent.getKey().equals(recentlyMissedId);
                pue++;
            } else {
                imp++;
            }
        }
        String msg = context.getResources().getString(R.string.filesearch_done_message_x_from_y_found,pue,(imp+pue));
        // Lets the dismiss listener tell an extra-button exit from a normal close, so future is
        // not set with the result after it has already failed.
        AtomicBoolean explicitCanceledShown = new AtomicBoolean(false);
        DialogBuilderMessage dialogBuilderMessage = DialogBuilderFactory.getInstance().newDialogBuilderMessage(context)
                .setMessage(msg)
                .setOnDismissListener((dialog, canceled) -> {
                    if (!explicitCanceledShown.get()) {
                        future.set(result);
                    }
                });
        if (!found && additionalButtonsAfterSearch!=null) {
            for (ErrHandlerBuilder.ButtonData a: additionalButtonsAfterSearch){
                dialogBuilderMessage.addButton(TextRes.from(a.label),dialog -> {
                    // Set before dismiss(), because dismissing fires the listener above, which
                    // would otherwise set the result.
                    explicitCanceledShown.set(true);
                    dialog.dismiss();
                    future.setException(new InterruptedException());
                    if (a.onClickListener!=null){
                        // Unlike the start dialog, the result dialog has no view to hand over, so
                        // the listener gets null.
                        a.onClickListener.onClick(null);
                    }
                });
            }
        }
        // OK only dismisses; the dismiss listener then completes future with the result map.
        dialogBuilderMessage.addButtonOk(dialog -> {
            dialog.dismiss();
        });
        return dialogBuilderMessage.create();
    }

    /**
     * We will probably have login dialogs when calling any sourcemanager implementation, thus
     * we can use the users SM id to figure out (at least for some weak care) to work only with
     * logged in SMs
     */
    private static void ensureAccess(DataSourcePool dataSourcePool, ContextProvider perm) {
        // Iterates over a copy because sources are removed from the pool inside the loop.
        for (DataSource ds : new ArrayList<>(dataSourcePool.getDataSources())) {
            Optional<ISourceManager.ISource> guessSourceByDataSourceId = SM.get().guessSourceByDataSourceId(ds.getId());
            if (guessSourceByDataSourceId.isPresent()) {
                // Each login is awaited in turn. A failed login, or a source with no matching SM
                // source, drops that source from the search.
                if (!guessSourceByDataSourceId.get().login(perm).await().isOk()) {
                    dataSourcePool.remove(ds.getId());
                }
            } else {
                dataSourcePool.remove(ds.getId());
            }
        }
    }
}
