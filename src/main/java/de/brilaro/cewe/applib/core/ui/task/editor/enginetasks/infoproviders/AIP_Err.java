/*
 * Turns the exception recorded for an area in its project document into a clickable area info.
 * getInfo chooses by the error's cause chain: data source errors go to handleDSErr, which resolves
 * the affected resource id, fetches an error handler from the source manager and wraps it;
 * decoding errors get a plain dialog info; anything else fails the task. The handler-backed info
 * resolves the problem through a listener that records the outcome in DSStateChecker, forces a
 * re-render of the area, offers a button to remove the image or video, and lists other images from
 * the same data source to fix together.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders;

import android.content.Context;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.effects.FilmStrip;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ErrHandlerBuilder;
import de.brilaro.android.sourcemanager.IErrorHandler;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.utils.DSStateChecker;
import de.brilaro.cewe.ppm.AreaSubType;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import std.Err;
import std.Lang;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSBlobLocator;

public class AIP_Err implements IAreaInfoProvider {

    /**
     * Supplies the Context for the decoding-error dialog and is passed to the source manager when
     * fetching an error handler.
     */
    private final ContextProvider mCP;
    /**
     * Used to re-render and invalidate the area after handling, and to select, delete or clear it
     * from the remove button.
     */
    private final AbsPrjEngineCtrl mPrjEngineCtrl;

    public AIP_Err(ContextProvider cp, AbsPrjEngineCtrl prjEngineCtrl) {
        mCP = cp;
        mPrjEngineCtrl = prjEngineCtrl;
    }

    @Override
    public Task<Optional<IAreaInfoProvider.IAreaInfo>> getInfo(final Area area) {
        ProjectDocument prj = area.getParentDocument();
        // A missing parent document is treated like having no recorded exception.
        final Throwable err = prj == null ? null : prj.getException(area.getId());

        // Errors whose cause chain contains an interrupt produce no info, the same as no error at
        // all.
        if (err == null || Interrupt.traceContainsInterrupt(err)) {
            return Task.create(Result.ok(Optional.none()));
        }

        Log.d(getClass(), "Setting up info for exception", err);
        // Settable so handleDSErr can complete it later from its asynchronous callback; the DecErr
        // and fallback branches set it immediately.
        Task.SettableTask<Optional<IAreaInfo>> task = Task.SettableTask.create();
        // DSErr is checked before DecErr, so a chain containing both is handled as a data source
        // error.
        if (Lang.traceContains(err, DSErr.class)) {
            handleDSErr(area, err, task);
        } else if (Lang.traceContains(err, DecErr.class)) {
            // The first DecErr in the chain is kept even when other throwables wrap it.
            DecErr decErr = Lang.firstInTrace(err, DecErr.class);
            task.set(Result.ok(Optional.<IAreaInfo>some(new AreaInfoDecodingError(mCP.getContext(), decErr))));
        } else {
            // Unrecognized errors fail the task rather than yielding an empty Optional; the new
            // Throwable carries this call site's stack trace next to the original error.
            task.set(AsyncErr.failed(
                    new Err<>(
                            new Throwable(),
                            err
                    )
            ));
        }
        return task;
    }

    protected void handleDSErr(final Area area, final Throwable err, final Task.SettableTask<Optional<IAreaInfo>> task) {
        // Stays null for non-image areas, which then get an empty Optional.
        Id id = null;
        if (area.hasAbstraction(AreaImage.class)) {
            id = area.getAbstraction(AreaImage.class).getImage();

            // For QR-code-for-video areas the image id is replaced by the video URI of the first
            // PropertiesVideo whose area-set meta equals one of the area's AREA_SET_META markers;
            // the labeled break leaves both loops at that first match, and with no match the image
            // id is kept.
            if (area.getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class).has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE)) {
                // explicit search for the correct video resource id
                VIDEOLOOP:
                for (String meta : area.getMarkers().get(Markers.Namespace.AREA_SET_META)) {
                    for (PropertiesVideo prop : area.getParentDocument().getProperties(PropertiesVideo.class)) {
                        if (meta.equals(prop.getAreaSetMeta())) {
                            id = prop.getVideoURI();
                            break VIDEOLOOP;
                        }
                    }
                }
            }
        }
        // Covers non-image areas and any null id left by the lookups above.
        if (id == null) {
            task.set(Result.ok(Optional.none()));
            return;
        }
        // The handler lookup is answered on the main executor; a failed lookup fails the info task
        // with the same error, and the callback itself only returns Result.none().
        SM.get().getErrHandler(mCP, id, err)
                .whenDone(Exec.inMain(), res -> {
                    if (res.isOk()) {
                        final IErrorHandler errHandler = res.get();
                        task.set(Result.ok(Optional.<IAreaInfoProvider.IAreaInfo>some(new IAreaInfoProvider.IAreaInfo() {

                            @Override
                            public int getIcoResId() {
                                return errHandler.getIcoResId();
                            }

                            @Override
                            public Task<Optional<DTO>> onClickInfo() {
                                // Completes only when the handler reports success or failure
                                // through the listener below; onStart leaves it pending.
                                final Task.SettableTask<Optional<DTO>> resDTO = Task.SettableTask.create();
                                errHandler.handleError(new IErrorHandler.OnHandleErrorListener() {

                                    @Override
                                    public void onStart(Id id) {
                                    }

                                    @Override
                                    public void onFailed(Id id, Err err) {
                                        // Fails the click task, stores the error for the resource
                                        // id in DSStateChecker, then forces the area to re-render
                                        // and invalidates the controller.
                                        resDTO.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, err)));
                                        DSStateChecker.get().setError(id, err.asException());
                                        mPrjEngineCtrl.getEngineRender().forceUpdate(area.getId());
                                        mPrjEngineCtrl.invalidate();
                                    }

                                    @Override
                                    public void onSuccessful(Id id, DTO dto) {
                                        resDTO.set(Result.ok(Optional.some(dto)));
                                        mPrjEngineCtrl.getEngineRender().forceUpdate(area.getId());
                                        mPrjEngineCtrl.invalidate();
                                        // On success the stored error for the id is cleared with
                                        // null, after the re-render request.
                                        DSStateChecker.get().setError(id, null);
                                    }

                                    @Override
                                    public List<ErrHandlerBuilder.ButtonData> getAdditionalSearchDialogButtons(Id resId, Err err) {
                                        // Areas marked as fixed removal content get no extra
                                        // button.
                                        if (area.getMarkerHelper().isFixedRemovalContent()) {
                                            return new ArrayList<>();
                                        }

                                        List<ErrHandlerBuilder.ButtonData> buttonData = new ArrayList<>();
                                        ErrHandlerBuilder.ButtonData b = new ErrHandlerBuilder.ButtonData();
                                        // A video is detected by a matching PropertiesVideo meta
                                        // tag; for plain images the meta stays null.
                                        String metaTag = getVideoMetaTag(area);
                                        boolean isVideo = metaTag != null;
                                        if (isVideo) {
                                            b.label = mPrjEngineCtrl.getController().getContext().getString(R.string.filesearch_remove_video);
                                        } else {
                                            b.label = mPrjEngineCtrl.getController().getContext().getString(R.string.filesearch_remove_image);
                                        }
                                        final String finalMeta = metaTag;
                                        final boolean finalIsVideo = isVideo;

                                        b.onClickListener = view -> {
                                            // collect the areas sharing the meta tag before removing this area's content
                                            List<Area> areasWithMeta = AreaHelper.CreateWithProject(mPrjEngineCtrl.getEngineEdit().getProject()).findAreasWithSameMeta(area, finalMeta);
                                            mPrjEngineCtrl.select(area.getId());
                                            // The area is selected first because delete and
                                            // removeContent take no area argument; videos delete
                                            // the whole area, images only clear its content.
                                            if (finalIsVideo) {
                                                mPrjEngineCtrl.delete();
                                            } else {
                                                mPrjEngineCtrl.getEngineEdit().removeContent();
                                            }
                                            // remove the film strip effect from the first area sharing the meta tag
                                            if (areasWithMeta.size() > 0) {
                                                // Only the first SettingsFilmStrip entry is removed,
                                                // and the edited list is written back through
                                                // setImageEffects; a null effects list leaves the
                                                // area unchanged.
                                                AreaImage areaImage = areasWithMeta.get(0).getAbstraction(AreaImage.class);
                                                List<FilterSettings> effects = areaImage.getImageEffects();
                                                if (effects != null) {
                                                    Iterator<FilterSettings> it = effects.iterator();
                                                    while (it.hasNext()) {
                                                        if (it.next() instanceof FilmStrip.SettingsFilmStrip) {
                                                            it.remove();
                                                            break;
                                                        }
                                                    }
                                                    areaImage.setImageEffects(effects);
                                                }
                                            }
                                        };

                                        buttonData.add(b);
                                        return buttonData;
                                    }

                                    // Same search as in handleDSErr but returns the matching meta
                                    // string instead of a video URI, or null when no marker
                                    // matches a PropertiesVideo.
                                    private String getVideoMetaTag(Area area) {
                                        String metaTag = null;
                                        METALOOP:
                                        for (String meta : area.getMarkers().get(Markers.Namespace.AREA_SET_META)) {
                                            for (PropertiesVideo prop : area.getParentDocument().getProperties(PropertiesVideo.class)) {
                                                if (prop.getAreaSetMeta().equals(meta)) {
                                                    metaTag = meta;
                                                    break METALOOP;
                                                }
                                            }
                                        }

                                        return metaTag;
                                    }

                                    @Override
                                    public List<Id> getSimilarFails(final Id resId,
                                                                    Err err) {
                                        // Similar fails are collected only when the controller
                                        // holds a ProjectDocument.
                                        if (!(mPrjEngineCtrl.getData() instanceof ProjectDocument)) {
                                            return new ArrayList<>();
                                        }
                                        final ProjectDocument doc = mPrjEngineCtrl.getData();

                                        // Only a ResourceNotFound DSErr in the chain yields
                                        // candidates; any other error maps to an empty list.
                                        return Lang.matchTrace(err, Lang.<Object, List<Id>>unmatched(m -> new ArrayList<Id>()),
                                                Lang.is(DSErr.class, DSErr.DSErrType.ResourceNotFound,
                                                        m -> {
                                                            // True only when a source is found for resId's data
                                                            // source id and a transaction on it returns a
                                                            // DSBlobLocator abstraction successfully.
                                                            boolean isWritable = false;
                                                            {
                                                                Optional<ISourceManager.ISource> dsOpt = SourceManager.get().guessSourceByDataSourceId(resId.getDataSourceId());
                                                                if (dsOpt.isPresent()) {
                                                                    isWritable = dsOpt.get().getDataSource().execute(DataSource.IsolationLevel.None, transaction -> transaction.getAbstraction(DSBlobLocator.class)).isOk();
                                                                }
                                                            }

                                                            List<Id> other = new ArrayList<>();
                                                            // find all with same DS
                                                            final String dsid = resId.getDataSourceId();

                                                            for (Group g : doc.getGroups()) {
                                                                for (Area a : g.getSortedAreas()) {
                                                                    if (!a.hasAbstraction(AreaImage.class)) {
                                                                        continue;
                                                                    }
                                                                    AreaImage img = a.getAbstraction(AreaImage.class);
                                                                    // Skips empty images, the failing resource itself
                                                                    // and images from other data sources.
                                                                    if (img.isEmpty() || img.getId().equals(resId) || !img.getId().getDataSourceId().equals(dsid)) {
                                                                        continue;
                                                                    }
                                                                    // With a blob locator only areas whose own recorded
                                                                    // exception is ResourceNotFound are listed; without
                                                                    // one every image of the same data source is listed.
                                                                    // An id used by several areas is added once per
                                                                    // area.
                                                                    if (isWritable) {
                                                                        // only add areas whose resource is missing as well
                                                                        boolean failed = Lang.matchTrace(doc.getException(a.getId()), Lang.<Throwable, Boolean>unmatched(m1 -> false),
                                                                                Lang.is(DSErr.class, DSErr.DSErrType.ResourceNotFound, m1 -> true));
                                                                        if (failed) {
                                                                            other.add(img.getId());
                                                                        }
                                                                    } else {
                                                                        other.add(img.getId());
                                                                    }
                                                                }
                                                            }
                                                            return other;
                                                        }));
                                    }
                                });

                                return resDTO;
                            }

                            @Override
                            public boolean isAlwaysVisible() {
                                // always visible for inaccessible or missing resources
                                return Lang.matchTrace(err, Lang.<Throwable, Boolean>unmatched(m -> Boolean.FALSE),
                                        Lang.is(DSErr.class, DSErr.DSErrType.PermissionDenied, err -> Boolean.TRUE),
                                        Lang.is(DSErr.class, DSErr.DSErrType.ResourceNotFound, err -> Boolean.TRUE));
                            }

                            @Override
                            public boolean isWarning() {
                                // currently no warning will be given
                                return false;
                            }
                        })));
                    } else {
                        task.set(Result.err(res.getErr()));
                    }
                    return Result.none();
                });
    }

    /**
     * Info for images that failed to decode; it has no error handler, only an explanatory dialog.
     */
    static class AreaInfoDecodingError implements IAreaInfoProvider.IAreaInfo {

        DecErr mErr;
        Context mContext;

        public AreaInfoDecodingError(Context context, DecErr err) {
            mErr = err;
            mContext = context;
        }

        @Override
        public int getIcoResId() {
            return de.brilaro.android.sourcemanager.R.drawable.ic_broken_image_white_36dp;
        }

        @Override
        public Task<Optional<DTO>> onClickInfo() {
            // The dialog is built on the main executor and the task completes as soon as it is
            // shown, not on dismissal as in AIP_Emoji_Error and AIP_Resolution.
            return Task.create(Exec.inMain(), () -> {
                DialogBuilderMessage dialog = Dlg.buildMessage(mContext);
                dialog.setMessage(R.string.error_decoding_image);
                dialog.addButtonOk(new OnClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                    }
                }).create().show();
                return Result.ok(Optional.none());
            });
        }

        @Override
        public boolean isAlwaysVisible() {
            // Not always visible, unlike the handler info for missing or inaccessible resources.
            return false;
        }

        @Override
        public boolean isWarning() {
            return false;
        }
    }
}
