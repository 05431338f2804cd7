/*
 * Ties a print-order project to the generic project base: its model is a PrintCollection, loaded
 * and saved through PrintsEditor inside a data source transaction, and most methods read the
 * current model via getModel. The save override writes the project's article ids to the project
 * index before any extra action, so the index follows the model's grouping by article. Export
 * copies each print's resource into the target project and points the print at the copy.
 * Subclasses supply the three-argument initEmpty, and the four-argument form builds, sets and
 * saves a fresh model.
 */
package de.brilaro.cewe.prints;

import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.cart.XTCIPostprocessor;
import de.brilaro.cewe.prints.migration.MigrateV1ToV2;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintAspectRatio;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.prints.model.ProjectResourceAccessAdapter;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.wdyppm.v1.ProjectResourceAccess;
import de.brilaro.projectmanager.Migration;
import de.brilaro.projectmanager.Project;
import de.brilaro.projectmanager.Scrapers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Function;
import std.None;
import std.Optional;
import std.Panic;
import std.Result;
import std.concurrent.Progress;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import de.brilaro.history.HistoryDescriptor;

public abstract class CWProjectAbstractPrints extends CWProject<PrintCollection> {
    protected Logger mLogger = LoggerFactory.getLogger(this.getClass());

    /**
     * @deprecated use {@link #groupArticleIds()}
     */
    @Deprecated
    @Override
    public final List<Integer> getArticleIds() {
        List<Integer> res = new ArrayList<>();
        // Ids that do not parse as an int are logged and skipped, so the list can be shorter than
        // groupArticleIds; for example "12345" is kept while "A-1" is dropped.
        for (String articleId : groupArticleIds()) {
            try {
                res.add(Integer.parseInt(articleId));
            } catch (NumberFormatException e) {
                LoggerFactory.getLogger(this.getClass()).warn("OMS/DFM does not support integer article ids like '{}'", articleId);
            }
        }
        return res;
    }



    public List<String> groupArticleIds() {
        if (getModel().isPresent()) {
            // The ids are the keys of the editor's grouping, so each article id appears once;
            // without a model the list is empty.
            return new ArrayList<>(PrintsEditor.wrap(getCWResources(), getModel().get()).groupByArticleId().keySet());
        }

        return new ArrayList<>();
    }

    @Override
    public final Class<PrintCollection> getProjectModelType() {
        return PrintCollection.class;
    }


    @Override
    protected List<Migration> getProjectMigrations() {
        List<Migration> res = new ArrayList<>();
        // Exactly one migration is registered, which converts the v1 XML layout to the v2 JSON
        // model.
        res.add(Migration.create(new MigrateV1ToV2(getCWResources()), 2017, 2, 22, 15, 35, "v1 (xml) -> v2 (json)"));
        return res;
    }

    @Override
    public Optional<PrintCollection> parseModel(DataSourceTransaction txn) {
        // A load error is only logged and becomes an empty Optional, so callers never see the
        // DSErr.
        Result<PrintCollection, DSErr> res = PrintsEditor.load(getCWResources(), txn).ifOk(editor -> Result.ok(editor.getModel()));
        res.logErr();

        if (res.isOk()) {
            return Optional.some(res.get());
        }

        return Optional.none();
    }

    @Override
    public Result<None, DSErr> saveModel(Optional<PrintCollection> model, DataSourceTransaction txn) {
        // Without a model nothing is written and the result is still a success.
        if (model.isPresent()) {
            Result<None, DSErr> res = PrintsEditor.save(model.get(), txn);
            res.logErr();

            return res;
        }

        return Result.none();
    }

    @Override
    public Result<None, DSErr> save(SafeKind kind, AdditionalSafeAction<None> action) {
        return super.save(kind, txn -> {
            // The article index is written in the same transaction before the caller's action; if
            // that write fails, ifOk skips the action and the error is returned. A null action is
            // allowed.
            return CWProjectIndex.writeProjectArticles(txn, getDTArticles()).ifOk(none -> {
                return action != null ? action.apply(txn) : Result.none();
            });
        });
    }

    @Override
    public XTCIConverter createXTCIConverter() {
        return new PrintsConverter();
    }

    @Override
    public <E> Optional<E> getAbstraction(Class<E> clazz) {
        // Only the editor and resource access abstractions are offered; any other type yields
        // none.
        if (clazz == PrintsEditor.class) {
            return Optional.some((E) getEditor());
        }

        if (clazz.equals(ProjectResourceAccess.class)) {
            return Optional.some((E) new ProjectResourceAccessAdapter(getModel().get()));
        }

        return Optional.none();
    }

    @Override
    public Result<None, DSErr> exportProjectDocument(Project target, Progress<Float> progress, Collection<String> resIDs) {
        Project source = getProject();
        Optional<PrintCollection> modelOpt = getModel();
        // Without a model nothing is exported and the result is a success.
        if (!modelOpt.isPresent()) {
            return Result.none();
        }
        PrintCollection printCollection = modelOpt.get();
        // Both pools pair this project's data with the source or the target project data, so
        // transferVDO can read from one and write to the other.
        DataSourcePool srcDSPool = DataSourcePool.create(getData(), source.getData());
        DataSourcePool trgtDSPool = DataSourcePool.create(getData(), target.getData());
        DataSourcePool vfsDSPool = getCWResources().getVFSPool();
        Function<Id, Id> mapper = createDefaultIdMapper();

        return target.getData().execute(DataSource.IsolationLevel.Best, transaction -> {
            printCollection.prints().forEach(print -> {
                // Prints with no resource have nothing to copy and are left unchanged.
                if (!print.resource().isPresent()) {
                    return;
                }
                Id srcId = print.resource().get();
                Id trgtId = transferVDO(srcId, srcDSPool, trgtDSPool, vfsDSPool, transaction, resIDs, mapper);
                // The print in this project's model now holds the id in the target project, not
                // the source id.
                print.resource().set(trgtId);
            });
            return Result.none();
        });
    }

    /**
     * Collects the data source ids of all print resources of this project.
     *
     * @param res             the container where all collected data source ids have to be put in
     * @param mappedSourceIds optional mapper applied to each resource id before its data source id is taken
     * @return true if a model is present
     */
    @Override
    public boolean gatherDataSourceIds(Collection<String> res, Function<Id, Id> mappedSourceIds) {
        if (!getModel().isPresent()) {
            return false;
        }

        for (Print print : getModel().get().prints()) {
            if (print.resource().isPresent()) {
                Id id = print.resource().get();
                if (mappedSourceIds != null) {
                    // The mapper may return null, in which case the resource is skipped.
                    id = mappedSourceIds.apply(id);
                }

                // The contains check keeps each data source id once even when several prints share
                // it.
                if (id != null && !res.contains(id.getDataSourceId())) {
                    res.add(id.getDataSourceId());
                }
            }
        }

        return true;
    }

    public PrintsEditor getEditor() {
        if (!getModel().isPresent()) {
            // Callers must make sure a model exists; the editor wraps the current model rather
            // than loading one.
            throw new Panic("no model available");
        }
        return PrintsEditor.wrap(getCWResources(), getModel().get());
    }

    private DTArticles getDTArticles() {
        List<String> articleIds = groupArticleIds();
        // DTArticles takes the ids as an array, built from the same grouping the index write uses.
        DTArticles.CWArticles cwArticles = DTArticles.CWArticles.create(articleIds.toArray(new String[articleIds.size()]));
        return new DTArticles(cwArticles);
    }

    public List<Print> getPrints() {
        // Assumes a model is present; without one the Optional's get is called on an empty value.
        return getModel().get().prints().get();
    }

    /**
     * Makes the version of the descriptor (from this project's history, after an undo or redo) the
     * project's model; a descriptor the history no longer holds changes nothing.
     */
    public void restoreFromHistory(HistoryDescriptor descriptor) {
        PrintCollection version = getHistoryProvider(this).get(descriptor);
        if (version != null) {
            setModel(version);
        }
    }

    public abstract void initEmpty(String resourceStorageId, List<Id> previewSpreads, String bravliaFamily) throws Exception;

    public void initEmpty(String resourceStorageId, List<Id> previewSpreads, String bravliaKey, PrintAspectRatio aspectRatio) throws Exception {
        // Any failure, including an error result from save, is rethrown wrapped in a checked
        // Exception.
        try {
            PrintsEditor created = PrintsEditor.createNew(getCWResources(), previewSpreads, bravliaKey, aspectRatio);
            setModel(created.getModel());
            // The auto-save writes the project name for the storage id and then the article list,
            // in that order, stopping at the first error.
            Result<None, DSErr> res = save(SafeKind.Auto, transaction -> {
                return Scrapers.writeProjectName(transaction, resourceStorageId).ifOk(v -> {
                    return CWProjectIndex.writeProjectArticles(transaction, getDTArticles());
                });
            });

            if (res.hasErr()) {
                throw res.getErr().asException();
            }
        } catch (Throwable t) {
            throw new Exception(t);
        }
    }

    @Override
    public XTCIPostprocessor createXTCIPostprocessor() {
        // This project type supplies no postprocessor and returns null, so callers must expect
        // null.
        return null;
    }
}
