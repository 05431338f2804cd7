/*
 * Static entry points that leave the start screen for an editor. goToEditor dispatches on the
 * article category. The photodesk and instant print paths register a forward transition with the
 * UI controller. That transition creates a prints project in the workspace, reports it to
 * analytics and opens photo selection with a preset format string. getAvailableHeights collects
 * the print-height categories of a category's articles, sorted by millimetres.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import android.content.Context;

import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.utils.UtilArticles;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.all_settings.UIS_SettingsForAllPrints;
import de.brilaro.cewe.applib.print.util.printutils.UtilCreativePrintArticles;
import de.brilaro.cewe.applib.print.util.printutils.UtilXtciPrintArticles;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_DFMPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_XTCIPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.WallDecoSelection;
import de.brilaro.cewe.poster.CWProjectPoster;
import de.brilaro.cewe.printcreative.CWProjectPrintCreative;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.CWProjectOMSPrints;
import de.brilaro.cewe.prints.CWProjectXTCIPrints;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.DTPhotoPaperType;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import std.None;
import std.Result;
import std.datasource.DSErr;

public class UtilPhoto {

    /**
     * paper matters only for Photoprint, and sel only for PosterPanorama (its article id). Any
     * other category does nothing.
     */
    public static void goToEditor(Context ctx, ArticleCategory cat, WallDecoSelection sel, DTPhotoPaperType.PhotoPaperType paper) {
        String projectName = UtilProject.getProjectName(ctx);
        switch (cat) {
            case Photoprint:
                // Anything but MATT counts as glossy. For example, a null paper gives
                // MATT.equals(null) false, so glossy is true.
                goToPhotodesk(ctx, !DTPhotoPaperType.PhotoPaperType.MATT.equals(paper));
                break;
            case PrintCreative:
                // The project name is read once before the switch and used both to open the editor
                // and to name the empty project.
                UtilProject.goToEditor(CWProjectPrintCreative.class, ctx, projectName, project -> project.initEmpty(projectName));
                break;
            case PosterPanorama:
                UtilProject.goToEditor(CWProjectPoster.class, ctx, projectName, project -> project.initEmpty(sel.getArticleId(), projectName, UtilWDYPPM.Orientation.DEFAULT));
        }
    }

    private static void goToPhotodesk(Context context, boolean glossy) {
        UIController ui = (UIController) de.brilaro.cewe.applib.core.ui.UIController.getInstance(context);
        // The supplier builds the screen to show next; the project is created inside it rather
        // than at the time of this call.
        ui.setGoingForward(() -> {

            // get() unwraps the creation result, and the cast gives the abstract prints type that
            // the selection screen takes.
            CWProjectAbstractPrints prjPhotodesk = (CWProjectAbstractPrints) ui.getWorkspace().create(CWProjectXTCIPrints.class, UtilProject.getProjectName(context), DTProjectStatus.ProjectStatus.Normal).get();

            CWResourcesFactory resourceFactory = ui.getCEWE().getModule(CWMResources.class).getFactory();
            ui.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventCreateProject(resourceFactory, prjPhotodesk);

            if (glossy) {
                // The preset is the standard format id and the paper type id, joined by a comma.
                return new UIS_Photoselection<>(ui, "coming from ScreenPhotos", UIS_SettingsForAllPrints.class, prjPhotodesk, UIS_XTCIPrintList.getStandardFormat(context) + "," + DTPhotoPaperType.PhotoPaperType.GLOSSY.getId());
            } else {
                return new UIS_Photoselection<>(ui, "coming from ScreenPhotos", UIS_SettingsForAllPrints.class, prjPhotodesk, UIS_XTCIPrintList.getStandardFormat(context) + "," + DTPhotoPaperType.PhotoPaperType.MATT.getId());
            }
        });
    }

    public static void goToInstantPrintPhotoselection(Context context, StoreLocation storeLocation) {
        UIController ui = (UIController) de.brilaro.cewe.applib.core.ui.UIController.getInstance(context);
        ui.setGoingForward(() -> {

            // Instant prints use the OMS prints project type, while the photodesk uses XTCI.
            CWProjectAbstractPrints prj = (CWProjectAbstractPrints) ui.getWorkspace().create(CWProjectOMSPrints.class, UtilProject.getProjectName(context), DTProjectStatus.ProjectStatus.Normal).get();

            CWResourcesFactory resourceFactory = ui.getCEWE().getModule(CWMResources.class).getFactory();
            ui.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventCreateProject(resourceFactory, prj);

            try {
                // The project starts with no photos and the standard DFM format. The store
                // location is then written through the save callback, so it is stored together
                // with the project.
                prj.initEmpty(UtilProject.getProjectName(context), new ArrayList<>(), UIS_DFMPrintList.getStandardFormat(context));
                Result<None, DSErr> err = prj.save(CWProject.SafeKind.Auto, tx -> CWProjectIndex.writeStoreLocation(tx, storeLocation));
                // save reports failure through a Result instead of throwing. The error is turned
                // into an exception and then wrapped in a RuntimeException below, so any failure
                // in init or save aborts building the screen.
                if (err.hasErr()) {
                    throw err.getErr().asException();
                }

            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            return new UIS_Photoselection<>(ui, "coming from ScreenPhotos", UIS_SettingsForAllPrints.class, prj, UIS_DFMPrintList.getStandardFormat(context));
        });
    }


    /*
     * Collects the different heights which are supported by the various formats and sorts them in a natural order from
     * low (close to 0) to high.
     */
    public static List<ArticleCategory> getAvailableHeights(Context ctx, ArticleCategory forCategory) {
        // Photoprint and PrintCreative use their own supported-article lists, and every other
        // category uses all articles of that category.
        List<Integer> articles;
        if (forCategory == ArticleCategory.Photoprint) {
            articles = UtilXtciPrintArticles.getSupportedPrintArticles(ctx);
        } else if (forCategory == ArticleCategory.PrintCreative) {
            articles = UtilCreativePrintArticles.getSupportedPrintArticles(ctx);
        } else {
            articles = UtilArticles.getArticles(ctx, forCategory);
        }


        // The TreeSet sorts by print height in mm, ascending, and also removes duplicates; two
        // categories with the same height count as one, and the first one added is kept.
        Set<ArticleCategory> result = new TreeSet<>((o1, o2) -> Integer.compare(ArticleCategory.getPrintHeightInMM(o1), ArticleCategory.getPrintHeightInMM(o2)));
        for (Integer article : articles) {
            // An article can carry several categories, and only those that are print heights are
            // kept.
            for (ArticleCategory category : UtilArticles.getArticleCategories(ctx, article.intValue())) {
                if (ArticleCategory.isPrintHeight(category)) {
                    result.add(category);
                }
            }
        }

        return new ArrayList<>(result);

    }

}
