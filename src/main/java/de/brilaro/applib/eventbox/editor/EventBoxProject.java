/*
 * Builds and saves event box projects. createEmptyProject sets up a new document for an article
 * and can apply a named design to the outer cover. It puts the article's slip case SVG on the
 * outer cover mask as an overlay, then places pre-filled image ids into empty image areas in
 * document order. saveProject writes a 400 by 256 preview and saves the project, and the save
 * transaction also writes the dependencies gathered from the model. Both slip case lookups search
 * the same fixed category table.
 */
package de.brilaro.applib.eventbox.editor;

import android.content.Context;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.android.sourcemanager.SM;
import de.brilaro.applib.eventbox.editor.enginetask.render.PPE_EventBox;
import de.brilaro.applib.eventbox.styles.EventBoxStyle;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.project.ProjectCheckLog;
import de.brilaro.cewe.applib.core.utils.UtilArtworkResourceKt;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.applib.eventbox.R;
import de.brilaro.cewe.event_box.CWProjectEventBox;
import de.brilaro.cewe.event_box.EventBoxEditor;
import de.brilaro.cewe.event_box.ProjectDocumentEventBox;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;
import de.brilaro.cewe.svg_designs.Design;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaSVGArtwork;
import de.brilaro.cewe.wdyppm.v1.DTDependencies;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ImgDimProvider;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.IOException;
import java.util.List;

import std.Result;
import std.datasource.DataSource;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

public class EventBoxProject {

    /**
     * Holds a raw SVG resource, used as the outer cover mask overlay, and a drawable resource,
     * both tied to one article category; outside the package only the drawable id can be read.
     */
    public static class SlipCaseRes {
        int svgResId;
        int drawableResId;
        ArticleCategory articleCategory;

        public SlipCaseRes(int svgResId, int drawableResId, ArticleCategory articleCategory) {
            this.svgResId = svgResId;
            this.drawableResId = drawableResId;
            this.articleCategory = articleCategory;
        }

        public int getDrawableResId() {
            return drawableResId;
        }
    }

    /**
     * Searched in order by getSclipCaseRes; an event box category with no entry here makes both
     * slip case lookups throw.
     */
    static SlipCaseRes[] sSlipCaseResources=new SlipCaseRes[]{
      new SlipCaseRes(R.raw.eventbox_cutout_rabbit,R.drawable.eventbox_cutout_rabbit, ArticleCategory.EventBoxEaster),
      new SlipCaseRes(R.raw.eventbox_cutout_heart,R.drawable.eventbox_cutout_heart, ArticleCategory.EventBoxValentinesDay)
    };

    /**
     * Marks the project as working project and not ok in the check log, renders the preview, then
     * saves. The save result is checked with assertOk instead of being returned.
     */
    public static void saveProject(Context context, CWProjectEventBox eventBoxProject) throws InterruptedException {
        AbsApplicationCewe.setWorkingProject(context,eventBoxProject);
        ProjectCheckLog.getInstance().setNotOk(eventBoxProject.getId());
        UtilProject.savePreview(new PPE_EventBox(context, eventBoxProject),eventBoxProject, 400, 256);

        // Dependencies are collected from the model before saving, so the save callback can write
        // them inside the same transaction tx.
        DTDependencies.CCWDependencies deps = new DTDependencies.CCWDependencies();
        eventBoxProject.getModel().get().gatherDependencies(deps);
        eventBoxProject
                .save(CWProject.SafeKind.User, tx -> {
            CWProjectIndex.writeProjectDependencies(tx, new DTDependencies(deps));
            return Result.none();
        }).assertOk();
    }

    /**
     * Walks the categories in list order, testing only event box categories against the table, and
     * returns the first match; for example [a non event box category, EventBoxEaster] gives the
     * rabbit entry. An empty list or no match throws NotYetImplementedException.
     */
    static SlipCaseRes getSclipCaseRes(List<ArticleCategory> articleCategories) {
        for(ArticleCategory ac:articleCategories) {
            if(ArticleCategory.isEventBoxCategory(ac)) {
                for(SlipCaseRes s:sSlipCaseResources) {
                    if(s.articleCategory==ac) {
                        return s;
                    }
                }
            }
        }
        throw new NotYetImplementedException("no slipcase resource");
    }

    /**
     * Wraps EntityNotFoundException from the category lookup in a RuntimeException, so callers
     * need not declare it.
     */
    public static SlipCaseRes getSlipCaseRes(CWResourcesFactory ceweResources, int articleId) {
        try {
            return getSclipCaseRes(ceweResources.getArticleProvider().getArticleCategories(articleId));
        } catch (EntityNotFoundException e) {
            throw new RuntimeException(e);
        }
    }



    /**
     * Setup and image areas come first, so the design and the pre-fill loop work on areas that
     * already exist; EntityNotFoundException from the slip case category lookup propagates here as
     * a checked exception.
     */
    public static ProjectDocumentEventBox createEmptyProject(Context context, int articleId, String designId, DataSource dataSource, Id... preFill) throws InterruptedException, Design.DesignException, EntityNotFoundException {
        ProjectDocumentEventBox document= new ProjectDocumentEventBox();
        CWResourcesFactory ceweResources = AbsApplicationCewe.getCeweResources(context);
        EventBoxEditor.setupDocument(document, ceweResources, articleId);
        EventBoxEditor.setupImageAreas(document);

        // A null designId skips styling entirely; otherwise the design is applied only to the
        // OuterCover group and its id is recorded on the document.
        if(designId!=null){
            DesignsProvider.DesignDefinition design = EventBoxStyle.getDesign(ceweResources.getDlcManager(), designId);
            Design d = new Design(ceweResources.getResources(),design.getDesignPath(),design.getDesignId());
            d.applyToPPM(ceweResources, document, new GroupId[]{GroupId.OuterCover},dataSource);
            document.setDesign(designId);
        }

        EventBoxEditor eventBoxEditor = new EventBoxEditor(document);
        AreaSVGArtwork slip = eventBoxEditor.getMaskArea(GroupId.OuterCover);

        // The article's slip case SVG is read from raw resources and stored in dataSource as an
        // "svg" artwork resource, whose Id becomes the mask overlay.
        Id slipSvg = UtilArtworkResourceKt.addArtworkResource(dataSource, context.getResources().openRawResource(getSclipCaseRes(ceweResources.getArticleProvider().getArticleCategories(articleId)).svgResId), "svg");
        slip.setOverlay(slipSvg);

        // With no varargs preFill is an empty array, so the first empty image area reached makes
        // the method return.
        if(preFill!=null) {
            int i=0;
            for (Group g : document.getGroups()) {
                for (SubGroupId subGroupId : g.getSubGroupIds()) {
                    for (Area a : g.getSubGroup(subGroupId)) {
                        // Only areas with an image abstraction that are still empty take a
                        // pre-fill image, so images already placed stay.
                        if(!a.hasAbstraction(AreaImage.class)){
                            continue;
                        }
                        AreaImage imageArea = a.getAbstraction(AreaImage.class);
                        if(!imageArea.isEmpty()){
                            continue;
                        }
                        // Stops once all ids are used: with three empty image areas and two ids,
                        // the first two get images and the third returns at i equal to 2; ids
                        // beyond the count of empty areas go unused.
                        if (i>=preFill.length){
                            return document;
                        }
                        imageArea.setImage(preFill[i]);
                        // The image matrix is reset from the rotated image size, read through the
                        // graphics backend, the source manager's data source pool and the VFS
                        // cache.
                        UtilWDYPPM.resetMatrixSafely(a.getAbstraction(AreaImage.class), new ImgDimProvider() {
                            @Override
                            public Dimension getRotImageSize(Id image) throws IOException {
                                return UtilBitmap.getRotatedDimension(AndroidGraphics.getInstance(), SM.getDSP(), image, VFS.getCache(), false).get();
                            }
                        });
                        i++;
                    }

                }
            }
        }

        return document;
    }
}
