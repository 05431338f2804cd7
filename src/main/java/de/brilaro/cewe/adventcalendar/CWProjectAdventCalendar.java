/*
 * Models an advent calendar project stored in its own data source, apart from any UI. parseModel
 * loads the project document from project.ppm XML. initEmpty and init create a fresh document from
 * an article id, save the project name and article list, and add the article's stencil SVG as an
 * overlay on the cover. init can also apply a design and place a given image in a cover image
 * area. The class also provides migrations, an old-project marker check and order text converters.
 */
package de.brilaro.cewe.adventcalendar;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.cewe.adventcalendar.migration.Migrate_ChangeSmallAdventCalendarIds;
import de.brilaro.cewe.adventcalendar.migration.Migrate_MarkOldAdventCalendars;
import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.cart.XTCIPostprocessor;
import de.brilaro.cewe.cart.XTCIProducer;
import de.brilaro.cewe.ordertxt.OrderTxTConverter;
import de.brilaro.cewe.ordertxt.OrderTxTModelGenerator;
import de.brilaro.cewe.ordertxt.OrderTxTProducer;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;
import de.brilaro.cewe.svg_designs.Design;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaImageArtwork;
import de.brilaro.cewe.wdyppm.v1.AreaSVGArtwork;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.collections.Collections;
import de.brilaro.projectmanager.Migration;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * The Model for a advent calendar project, not the UI. Only the project logic.
 */
public class CWProjectAdventCalendar extends CWProjectPPM<ProjectDocumentAdventCalendar> {
    /**
     * getProjectModelKind returns this value to identify the project kind.
     */
    public static final String ID = "cwadventcalendar";

    private static final boolean DEBUG = true;



    public static final int ADV10 = 7564;
    public static final int ADV12 = 7576;
    public static final int ADV13 = 7723;
    public static final int ADV14 = 7724;
    public static final int ADV15 = 7725;
    public static final int ADV18 = 7789;
    public static final int ADV19 = 7790;
    public static final int ADV22 = 7791;
    public static final int ADV21 = 7792;
    public static final int ADV20 = 7793;


    @Override
    protected Optional<ProjectDocumentAdventCalendar> parseModel(DataSourceTransaction transaction) {
        try {
            return Optional.some(parseProject(transaction, Path.create("project.ppm")));
        } catch (Throwable throwable) {
            if (DEBUG) {
                throwable.printStackTrace();
            }
            return Optional.none();
        }
    }


    @Override
    protected List<Migration> getProjectMigrations() {
        List<Migration> migrations = new ArrayList<>();
        migrations.add(Migration.create(new Migrate_ChangeSmallAdventCalendarIds(), 2017, 9, 13, 11, 20, "Migrating old advent calendars to new ones."));
        migrations.add(Migration.create(new Migrate_MarkOldAdventCalendars(), 2020, 10, 6, 0, 0, "Dummy migration to be able to delete older Project"));

        return migrations;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <E> Optional<E> getAbstraction(Class<E> abstraction) {
        if (abstraction.equals(AdventCalendarOrderModel.class) ||
                abstraction.equals(AdventCalendarOrderTxTModelGenerator.class) ||
                abstraction.equals(OrderTxTModelGenerator.class)
        ) {
            return Optional.some((E) new AdventCalendarOrderTxTModelGenerator(getCWResources(), this));
        }
        return Optional.none();

    }


    /**
     * Returns the article id of the calendar as a list.
     */
    @Override
    public List<Integer> getArticleIds() {
        // getModel().get() needs a loaded model, and the list always holds exactly one id.
        return Collections.asList(getModel().get().getArticleIdAsInt());
    }

    @Override
    public Class<ProjectDocumentAdventCalendar> getProjectModelType() {
        return ProjectDocumentAdventCalendar.class;
    }

    /**
     * This will init the project, with a project stencil.
     *
     * @param stencilSource used for loading the stencils of the article
     */
    public void initEmpty(CWResourcesFactory stencilSource, int articleId, String projectName, DataSourcePool dsPool, UtilWDYPPM.Orientation orientation) throws Exception {
        // The document and metadata are saved first, and only then is the stencil overlay added.
        initEmptyWithoutStencils(articleId, projectName, orientation);

        setStencils(getModel().get(), dsPool, stencilSource, articleId);
    }

    private void initEmptyWithoutStencils(int articleId, String projectName, UtilWDYPPM.Orientation orientation) throws Exception {
        // Replaces any current model with a new editor document for the article and orientation.
        setModel(AdventCalendarEditor.create(getCWResources(), articleId, orientation).getDocument());


        // Turns the article ids into strings for DTArticles, so a list [42] becomes {"42"}.
        List<Integer> ids = getArticleIds();
        String[] sArticles = new String[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            sArticles[i] = "" + ids.get(i);
        }
        DTArticles dtArticles = new DTArticles(DTArticles.CWArticles.create(sArticles));

        // Writes the project name and then, only if that succeeded, the article list. The first
        // error becomes the result.
        Result<None, DSErr> res = save(CWProject.SafeKind.Auto, tx -> Scrapers.writeProjectName(tx, projectName)
                .ifOk(nothing -> {
                    return CWProjectIndex.writeProjectArticles(tx, dtArticles);
                })
        );



        // A save error is raised here, so stencils are never added to a project whose metadata
        // failed to save.
        if (!res.isOk()) {
            throw new Exception(res.getErr().asException());
        }
    }

    /**
     * This will create a new valid project based on the given data.
     *
     * @param rendering    can be used to obtain information about the sizes of the corresponding image
     * @param orientation  the orientation of the calendar pages
     * @param designId     the id of the design or null
     * @param imgRestUri   the image to place on the cover
     */
    public void init(IGraphics rendering, CWResourcesFactory stencilSource, DataSourcePool dsPool, int articleId, String projectName, UtilWDYPPM.Orientation orientation, String designId, Id imgRestUri) throws Exception {
        // Builds the same base project as initEmpty and then edits its cover before the stencils
        // are added.
        initEmptyWithoutStencils(articleId, projectName, orientation);

        ProjectDocumentAdventCalendar doc = getModel().get();
        AdventCalendarEditor ed = AdventCalendarEditor.edit(stencilSource, doc);

        AreaImage areaInitialImage = null;
        if (designId != null) {
            // await().get() blocks until the design definition is available.
            DesignsProvider.DesignDefinition designDefinition = stencilSource.getDlcManager().getDesign(designId).await().get();

            Design calendarDesign = new Design(stencilSource.getResources(), designDefinition.getDesignPath(), designDefinition.getDesignId());

            // Applies the design to the Cover group only. The first added area that exists in the
            // document and has an image abstraction becomes the target.
            String[] addedAreas = calendarDesign.applyToPPM(stencilSource, doc, new GroupId[]{GroupId.Cover}, this.getData());
            for (String areaId : addedAreas) {
                if (doc.hasArea(areaId)) {
                    Area a = doc.getArea(areaId);
                    if (a.hasAbstraction(AreaImage.class)) {
                        areaInitialImage = a.getAbstraction(AreaImage.class);
                        break;
                    }
                }
            }
        } else {
            // Without a design, the loop has no break, so the last sorted cover image area that is
            // not image artwork wins.
            List<Area> areaList = ed.getDocument().getGroup(GroupId.Cover).getSortedAreas();
            for (Area area : areaList) {
                if (area.hasAbstraction(AreaImage.class) && !area.hasAbstraction(AreaImageArtwork.class)) {
                    areaInitialImage = area.getAbstraction(AreaImage.class);
                }
            }
        }

        // If no image area was found, imgRestUri is not placed anywhere.
        if (areaInitialImage != null) {
            areaInitialImage.setImage(imgRestUri);
            // reset the image matrix using the rotated image dimension
            UtilWDYPPM.resetMatrixSafely(areaInitialImage, uri -> UtilBitmap.getRotatedDimension(rendering, getDSPool(), imgRestUri, VFS.getCache(), false).get());
        }


        // Stencils are added in both branches, after the image is placed.
        setStencils(doc, dsPool, stencilSource, articleId);

    }

    private void setStencils(ProjectDocumentAdventCalendar doc, DataSourcePool dsPool, CWResourcesFactory stencilSource, int articleId) throws EntityNotFoundException {
       // Builds the source path assets/adventcalendar/<type>/composed/<type>_stencils.svg from the
       // lowercased article type, so type "Foo" gives foo/composed/foo_stencils.svg.
       Path assetsPath = Path.create( "assets", "adventcalendar" );

        String articleName = stencilSource.getArticleProvider().getArticleById(articleId).getType().toLowerCase();
        Path stencilCopyPathExt = Path.createChild(assetsPath, articleName, "composed", articleName + "_stencils.svg");
        Path projectPath = Path.create("stencils");
        // Copies the stencil file from the "cw" data source into this project's data at
        // "stencils". A failed copy throws a RuntimeException, and no area is added.
        Result<Long, DSErr> copyResult = DS.copyBlob(dsPool.getDataSource("cw").get(), stencilCopyPathExt, getData(), projectPath);
        if (!copyResult.isOk()) {
            throw new RuntimeException(copyResult.getErr().asException());
        } else {
            // The overlay Id refers to the asset path in the "cw" data source.
            Id overlayUri = Id.create("cw", stencilCopyPathExt);
            // Adds an SVG artwork area in the cover's user foreground subgroup, sized to the
            // single page cut plane bounds.
            Area a = doc.addArea(GroupId.Cover, SubGroupId.USER_FOREGROUND(), AreaType.SVGArtwork);
            a.set(doc.getPlaneBounds(GroupId.Cover, PlaneType.SinglePageCut));
            AreaSVGArtwork artwork = a.getAbstraction(AreaSVGArtwork.class);
            artwork.setOverlay(overlayUri);
        }
    }

    @Override
    public XTCIConverter createXTCIConverter() {
        return new OrderTxTConverter();
    }

    @Override
    public XTCIProducer createXTCIProducer() {
        return new OrderTxTProducer();
    }

    private ProjectDocumentAdventCalendar parseProject(DataSourceTransaction tx, Path calendarPath) throws IOException {
        // Any Throwable from XML loading, unmarshalling or scanning becomes a DSErr and is then
        // thrown as an IOException.
        Result<ProjectDocumentAdventCalendar, DSErr> res = DS.read(tx, calendarPath, inputStream -> {
            try {
                Document doc = XMLHelper.load(inputStream);
                ProjectDocumentAdventCalendar projectDocument = new XMLUnmarshaller().unmarshal(doc.getDocumentElement(), ProjectDocumentAdventCalendar.class);
                // scanDocument runs before the document is returned, so callers receive only
                // scanned documents.
                projectDocument.scanDocument();
                return Result.ok(projectDocument);
            } catch (Throwable e) {
                return Result.err(DSErr.auto(e));
            }
        });
        if (!res.isOk()) {
            throw new IOException(res.getErr().asException());
        }
        return res.get();
    }


    public boolean isOldProject() {
        // A project without a loaded model never counts as old. Otherwise the result is whether
        // the marker path exists in the project data.
        if (!getModel().isPresent()) {
            return false;
        }

        return getData().execute(DataSource.IsolationLevel.Default, tx -> {
            return Result.ok(DS.exists(tx, Migrate_MarkOldAdventCalendars.MARKER_PATH));
        }).get().get();
    }

    @Override
    public XTCIPostprocessor createXTCIPostprocessor() {
        return null;
    }

    @Override
    public String getProjectModelKind() {
        return ID;
    }
}
