/*
 * Static helpers that turn design styles into lists of preview ids for an article. The offline
 * path reads the locally present design styles, keeps the first preview of each matching style,
 * and relabels the loaded entries with the style names. The online path lists previews per design
 * category from the online assets source in parallel jobs and caches the resulting id list through
 * TimedCache. Preview ids have the layout element/Orientation/Index, and getPreviewId,
 * getPreviewWithIndex and getPreviewIds convert between element ids and their indexed previews.
 * The orientation comes from the article's categories.
 */
package de.brilaro.cewe.applib_book.ui.task.assistent;

import android.content.Context;

import de.brilaro.android.filelist.FileList;
import de.brilaro.android.filepicker.DTOContainer;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.dlc.DLCManagerFactory;
import de.brilaro.cewe.applib.core.utils.DesignCategory;
import de.brilaro.cewe.applib.core.utils.TimedCache;
import de.brilaro.cewe.applib.core.utils.UtilDesignCategories;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.dlp.DLCManager.DesignStyleMeta;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.log.Log;
import de.brilaro.ds.onlineassets.CWClient;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssetsTransaction.PreviewOrientation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTRating;
import std.datasource.abstractions.dao.DTTags;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.DataSourceCache;

public class UtilDesignPreviews {

    /**
     * Same as the three-argument overload, without a colour filter.
     */
    public static Result<FileList, DSErr> getOfflineDesignPreviews(Context ctx, int articleId) {
        return getOfflineDesignPreviews(ctx, articleId, null);
    }

    /**
     * Collects the previews of all locally available design styles for the given article id.
     */
    public static Result<FileList, DSErr> getOfflineDesignPreviews(Context ctx,
                                                                   int articleId,
                                                                   String color) {

        PreviewOrientation orientation = getPreviewOrientation(ctx, articleId);
        List<Id> ids = new ArrayList<>();
        try {
            CWResources ceweResources = AbsApplicationCewe.getCeweResources(ctx);
            List<DesignStyleMeta> stores = Arrays.asList(ceweResources.getDlcManager().getAllLocallyPresentDesignStyles());

            // Sorts by score, highest first. Collections.sort is stable, so styles with equal
            // scores keep their original order.
            Collections.sort(stores, new Comparator<DesignStyleMeta>() {
                @Override
                public int compare(final DesignStyleMeta object1, final DesignStyleMeta object2) {
                    if (object1.getScore() < object2.getScore()) {
                        return 1;
                    }
                    if (object1.getScore() > object2.getScore()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });

            for (DesignStyleMeta store : stores) {
                // A style counts only if it is fully downloaded with its dependencies, matches the
                // colour when one is given, has a non-empty preview list for this orientation, is
                // visible, and either lists no supported articles or includes this one. Only its
                // first preview is taken.
                if (store.isCompletelyDownloadedWithDependencies(ceweResources.getDlcManager())
                        && (color == null || color.equals(store.getColor()))
                        && !store.getStylePreviews().isEmpty()
                        && store.getStylePreviews().get(orientation) != null
                        && !store.getStylePreviews().get(orientation).isEmpty()
                        && store.isVisible()
                        && (store.getSupportedArticles().isEmpty() || store.getSupportedArticles().contains(articleId))) {
                    ids.add(store.getStylePreviews().get(orientation).get(0));
                }
            }
        } catch (IOException e) {
            return Result.<FileList, DSErr>err(DSErr.auto(e));
        } catch (InterruptedException e) {
            return Result.<FileList, DSErr>err(DSErr.auto(e));
        }

        final FileList fl = new FileList();
        fl.setFiles(ids).await();

        for (int i = 0; i < fl.getCount(); i++) {
            final DTOContainer dtoContainer = fl.getDTO(i);
            if (dtoContainer.getDto().isPresent()) {
                final DTO dto = dtoContainer.getDto().get();
                // Each loaded entry's id is traced back to its design element and looked up among
                // the local styles. When a style is found, the DTO is rebuilt with the style's
                // name as display name and replaces the entry. Entries without a DTO or without a
                // matching style keep their data.
                final DesignStyleMeta meta = findMetaForId(ctx, orientation, dto.get(DTId.class).get());
                if (meta != null) {
                    final DTOBuilder b = DTOBuilder.define(dto);
                    b.put(DTDisplayName.class, new DTDisplayName(meta.getName()));
                    final DTO dto2 = b.create();
                    fl.updateItem(dto.get(DTId.class).get(), dto2);
                }
            }
        }

        return Result.ok(fl);
    }

    /**
     * Same as the four-argument overload, without a heavy-IO listener.
     */
    public static Result<FileList, DSErr> getOnlineDesignPreviews(Context ctx,
                                                                  int articleId,
                                                                  String color) throws InterruptedException {

        return getOnlineDesignPreviews(ctx, articleId, color, null);
    }

    /**
     * Fetches the article's design categories, takes the id list from TimedCache or builds it with
     * getIdList, then loads those ids into a FileList. Category and id-list errors come back as
     * Err. An interruption may instead be thrown as InterruptedException.
     */
    public static Result<FileList, DSErr> getOnlineDesignPreviews(final Context ctx,
                                                                  final int articleId,
                                                                  final String color,
                                                                  final OnHeavyIOListener onHeavyIOListener) throws InterruptedException {
        final PreviewOrientation orientation = getPreviewOrientation(ctx, articleId);
        Result<List<DesignCategory>, DSErr> designCategoriesResult = UtilDesignCategories.getDesignCategories(ctx, articleId);
        if (designCategoriesResult.hasErr()) {
            return Result.castErr(designCategoriesResult);
        }

        FileList fileList = new FileList();

        final Result<List<Id>, DSErr> idsResult;
        try {
            final CWClient client = DLCManagerFactory.createCWClient(ctx);
            // The cache key joins article id, colour and orientation; with no colour, string
            // concatenation puts "null" into it. The authentication part ties entries to the key
            // account and language. Entries last seven days: 1000*60*60*24*7 = 604800000 ms.
            final TimedCache.Token token = new TimedCache.Token("persistent:FileList/" + articleId + color + orientation,
                    "V2" + client.getKeyaccount() + client.getLanguage(), 1000L * 60 * 60 * 24 * 7);

            boolean isTestServer = false;
            // A configured DLP server marks a test server. Its entries get an extra authentication
            // suffix, which keeps them apart from production entries, and they expire after one
            // minute.
            if (AbsApplicationCewe.getMConfiguration(ctx).getPhotoworldConfiguration().getDlpServer() != null) {
                isTestServer = true;
                token.authentication += "TESTSERVER";
                token.expiresInMillis = 1000 * 60;
            }

            final boolean fIsTestServer = isTestServer;
            try {
                // The listener is called inside the fetch supplier, right before getIdList runs.
                idsResult = TimedCache.loadOrFetchResult(token, () -> {
                    if (onHeavyIOListener != null) {
                        onHeavyIOListener.onHeavyIO();
                    }
                    return getIdList(designCategoriesResult, ctx, articleId, color, orientation, fIsTestServer);
                });
            } catch (InterruptedException e) {
                // can happen deeply inside
                Thread.currentThread().interrupt();
                // The interrupt flag is restored before the error is returned, so callers can
                // still see the interruption.
                return Result.err(DSErr.auto(e));
            } catch (ExecutionException e) {
                return Result.err(DSErr.auto(e));
            }

        } catch (RuntimeException e) {
            // may actually be an interruption wrapped in a runtime exception
            Interrupt.rethrow(e);
            // A runtime exception whose trace contains the message "state UNKOWN" is also turned
            // into an InterruptedException. Any other runtime exception is rethrown unchanged.
            if (Objects.traceContainsMessage(e, "state UNKOWN")) {
                throw new InterruptedException();
            } else {
                throw e;
            }

        }

        if (idsResult.hasErr()) {
            return Result.castErr(idsResult);
        }

        fileList.setFiles(idsResult.get()).await();
        return Result.ok(fileList);
    }

    /**
     * Lists every category's previews from the online assets source and returns their ids, ordered
     * by rating. Category jobs run two at a time, and inside each one the first preview of every
     * listed DTO is fetched four at a time into one shared list. A failed preview fetch, or a list
     * error other than ResourceNotFound, is thrown from its job as a RuntimeException. If that
     * exception reaches the catch around the outer fork, the result is an Err. A category that is
     * not found adds nothing.
     */
    private static Result<List<Id>, DSErr> getIdList(final Result<List<DesignCategory>, DSErr> designCategoriesResult, final Context ctx, final int articleId, final String color, final PreviewOrientation orientation, final boolean fIsTestServer) {
        //collect jobs to fetch the previews concurrent for each category
        List<DTO> styles = new ArrayList<>();

        List<Forked.Job> jobs2 = new ArrayList<>(designCategoriesResult.get().size());
        for (DesignCategory category : designCategoriesResult.get()) {
            jobs2.add(() -> {
                DataSource ds = SM.get().getSourceBySourceId("SourceOnlineAssets").get().getDataSource();
                Result<List<DTO>, DSErr> listResult;
                if (color != null) {
                    // With a colour, the filter is passed as the segment {"COLOR":["<color>"]},
                    // placed before the category id and product.
                    listResult = DS.list(ds, Id.create(ds.getId(), "{\"COLOR\":[\"" + color + "\"]}", category.getId(), category.getProduct()));
                } else {
                    listResult = DS.list(ds, Id.create(ds.getId(), category.getId(), category.getProduct()));
                }

                if (listResult.isOk()) {
                    final java.util.List<DTO> dtos = listResult.get();

                    //collect jobs to fetch the previews concurrent for each dto
                    List<Forked.Job> jobs = new ArrayList<>(dtos.size());
                    for (DTO dto : dtos) {
                        jobs.add(() -> {
                            Result<DTO, DSErr> previewResult = getPreviewWithIndex(ctx,
                                    orientation,
                                    dto.get(DTId.class).get(),
                                    0);

                            if (previewResult.isOk()) {
                                // Jobs run concurrently, so adding to the shared list and writing
                                // the DTO to the cache both happen under the list's lock. Cache
                                // write errors are only logged.
                                synchronized (styles) {
                                    styles.add(previewResult.get());
                                    if (SM.getDSP().getCache().isPresent()) {
                                        DataSourceCache.putDTO(SM.getDSP().getCache().get(), previewResult.get()).logErr();
                                    }
                                }
                                return;
                            }

                            throw new RuntimeException(previewResult.getErr().asException());
                        });
                    }

                    Forked.forked(jobs, 4);
                } else if (listResult.getErr().getType() != DSErr.DSErrType.ResourceNotFound) {
                    throw new RuntimeException(listResult.getErr().asException());
                }
            });
        }
        try {
            Forked.forked(jobs2, 2);
        } catch (RuntimeException | InterruptedException e) {
            return Result.err(DSErr.auto(e));
        }

        // Sorts by rating, highest first, and a DTO without a readable rating counts as 0.
        // Example: ratings 5, none and 9 sort to 9, 5, then the unrated one.
        Collections.sort(styles, new Comparator<DTO>() {
            @Override
            public int compare(final DTO o1, final DTO o2) {
                Long p1 = 0L, p2 = 0L;
                if (o1.get(DTRating.class).isOk()) {
                    p1 = o1.get(DTRating.class).get();
                }
                if (o2.get(DTRating.class).isOk()) {
                    p2 = o2.get(DTRating.class).get();
                }

                return p2.compareTo(p1);
            }
        });

        List<Id> result = new ArrayList<>();
        for (DTO style : styles) {
            // Styles without a readable id are left out of the result.
            if (style.getAbstraction(DTId.class).isOk()) {
                result.add(style.getAbstraction(DTId.class).get().getValue());
            }
        }

        java.util.List<String> designStyleWhitelist = new ArrayList<>(
                Arrays.asList(ctx.getResources().getStringArray(R.array.cfb_style_whitelist)));

        // Outside a test server, only ids whose third segment (index 2) is in the
        // cfb_style_whitelist resource are kept, and an empty whitelist keeps them all. On a test
        // server nothing is filtered.
        if (!fIsTestServer) {
            java.util.List<Id> styleIdsFiltered = new ArrayList<>();

            for (Id styleId : result) {
                // keep entries without whitelist, drop entries not on whitelist otherwise
                if (designStyleWhitelist.isEmpty() || designStyleWhitelist.contains(styleId.getSegment(2))) {
                    styleIdsFiltered.add(styleId);
                }
            }
            result = styleIdsFiltered;
        }

        return Result.ok(result);
    }

    /**
     * Returns the nth preview-dto of the element with the given id.
     *
     * @return the preview of this element
     */
    public static Result<DTO, DSErr> getPreviewWithIndex(Context context, PreviewOrientation orientation, Id id, int index) {
        try {
            // The id is first reduced to its element id, so an element id or any of its preview
            // ids gives the same result. Index 0 is the first preview.
            id = getPreviewId(context, orientation, id);

            //Ids: .../ID/Orientation/Index
            id = Id.createChild(id, orientation.toString(), "" + index);

            DataSource dataSource = SM.get().getSourceBySourceId("SourceOnlineAssets").get().getDataSource();
            return DS.get(dataSource, id);
        } catch (InterruptedException e) {
            return Result.err(DSErr.auto(e));
        }
    }

    /**
     * Returns the last segment of the element id that the given id belongs to. If interrupted, it
     * logs the exception and returns null.
     */
    public static String getDesignElementId(final Context ctx, final PreviewOrientation orientation, final Id id) {
        try {
            return getPreviewId(ctx, orientation, id).getLastSegment();
        } catch (InterruptedException e) {
            Log.e(UtilDesignCategories.class, e);
            return null;
        }

    }

    /**
     * Maps the article's categories to an orientation, checking Landscape, then Portrait, then
     * Quadratic or PureBook for SQUARE. An article in none of these falls back to PORTRAIT, and so
     * does an interrupted lookup, which restores the interrupt flag. An unknown article throws a
     * RuntimeException.
     */
    public static PreviewOrientation getPreviewOrientation(final Context ctx, final int articleId) {
        try {
            java.util.List<ArticleCategory> categories = AbsApplicationCewe.getCeweResources(ctx).getArticleProvider().getArticleCategories(articleId);
            if (categories.contains(ArticleCategory.Landscape)) {
                return PreviewOrientation.LANDSCAPE;
            } else if (categories.contains(ArticleCategory.Portrait)) {
                return PreviewOrientation.PORTRAIT;
            } else if (categories.contains(ArticleCategory.Quadratic) || categories.contains(ArticleCategory.PureBook)) {
                return PreviewOrientation.SQUARE;
            }
        } catch (EntityNotFoundException e) {
            throw new RuntimeException("The selected article is not supported!");
        } catch (InterruptedException e) {
            Log.e(UtilDesignPreviews.class, e);
            Thread.currentThread().interrupt();
        }

        return PreviewOrientation.PORTRAIT;
    }


    /**
     * Returns the ID of the element a preview belongs to, built from the leading segments of the given ID.
     *
     * @param id The ID of a preview or of the element itself.
     */
    private static Id getPreviewId(Context ctx, PreviewOrientation orientation, Id id) throws InterruptedException {
        int level;
        // level is how many trailing segments to drop. It is 2 for an onlineassets id whose
        // second-to-last segment is this orientation's string, 0 for any other onlineassets id,
        // and 1 for ids from any other data source. Example: an onlineassets id
        // x/y/<orientation>/0 becomes x/y.
        if (id.getDataSourceId().equals("onlineassets")) {
            // strip ".../Orientation/Index" if present
            if (id.getSegment(id.getSegmentCount() - 2).equals(orientation.toString())) {
                level = 2;
            } else {
                level = 0;
            }
        } else {
            level = 1;
        }


        if (level > 0) {
            String[] idSegments = new String[id.getSegmentCount() - level];
            for (int i = 0; i < id.getSegmentCount() - level; i++) {
                idSegments[i] = id.getSegment(i);
            }

            // The remaining segments are rebuilt with Id.create from the CEWE resources object.
            // With level 0, the input id is returned as it is.
            id = Id.create(AbsApplicationCewe.getCeweResources(ctx).getResources(), idSegments);
        }

        return id;
    }

    public static DesignStyleMeta findMetaForId(final Context ctx, final PreviewOrientation orientation, final Id id) {
        return findMetaForId(ctx, getDesignElementId(ctx, orientation, id));
    }

    /**
     * Searches the locally present design styles one by one for a matching design element id. It
     * returns null for a null id, when nothing matches, or on interruption (restoring the
     * interrupt flag). An IOException is rethrown wrapped in a RuntimeException.
     */
    public static DesignStyleMeta findMetaForId(final Context ctx, final String designElementId) {
        if (designElementId == null) {
            return null;
        }

        try {
            DLCManager dlcManager = AbsApplicationCewe.getCeweResources(ctx).getDlcManager();
            DesignStyleMeta[] stores = dlcManager.getAllLocallyPresentDesignStyles();

            for (DesignStyleMeta store : stores) {
                String id = store.getDesignElementId();
                if (id.equals(designElementId)) {
                    return store;
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        return null;
    }

    /**
     * Reads the preview count from a tag starting with style_preview_count- plus the lower-cased
     * orientation, taking the number after the last dash and defaulting to 1. It then fetches
     * previews 1 to n-1, so the first preview is not included. Example: a count of 3 gives the ids
     * for indexes 1 and 2. If several tags match, the last one wins. Failed fetches are printed
     * and skipped.
     */
    private static List<Id> getAdditionalPreviewIds(Context ctx, PreviewOrientation orientation, DTO design) {
        final String orientationTag = "style_preview_count-" + orientation.toString().toLowerCase();
        int n = 1;
        Result<DTTags, DSErr> tags = design.getAbstraction(DTTags.class);
        if (tags.isOk()) {
            for (String tag : tags.get().getValue()) {
                if (tag.startsWith(orientationTag)) {
                    n = Integer.valueOf(tag.substring(tag.lastIndexOf('-') + 1, tag.length()));
                }
            }
        }
        List<Id> result = new ArrayList<>();
        Id id = design.get(DTId.class).get();
        for (int i = 1; i < n; i++) {
            Result<DTO, DSErr> previewResult = getPreviewWithIndex(ctx, orientation, id, i);
            if (previewResult.isOk()) {
                result.add(previewResult.get().get(DTId.class).get());
            } else {
                previewResult.getErr().print();
            }
        }

        return result;
    }

    /**
     * For onlineassets DTOs, returns the design's own id followed by its additional indexed
     * previews. For other DTOs, it returns the matching local style's full preview list for this
     * orientation when such a style exists, and otherwise just the design's own id.
     */
    public static List<Id> getPreviewIds(Context ctx, PreviewOrientation orientation, DTO design) {
        List<Id> result = new ArrayList<>();
        result.add(design.get(DTId.class).get());

        if (design.getDataSourceId().equals("onlineassets")) {
            result.addAll(getAdditionalPreviewIds(ctx, orientation, design));
        } else {
            Id id = design.get(DTId.class).get();
            DesignStyleMeta store = findMetaForId(ctx, orientation, id);
            if (store != null) {
                result.clear();
                result.addAll(store.getStylePreviews().get(orientation));
            }
        }
        return result;
    }


    /**
     * Callback that getOnlineDesignPreviews calls right before it runs getIdList inside the cache
     * fetch.
     */
    public interface OnHeavyIOListener {
        void onHeavyIO();
    }

}
