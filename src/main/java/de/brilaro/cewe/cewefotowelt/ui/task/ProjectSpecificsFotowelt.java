/*
 * Routes the app's projects, editor classes and article ids to the matching UI states, and builds
 * the per-product helpers that those states need: artwork drawers, preview engines, project
 * models, issue dialogs and project checks. Most methods dispatch on
 * `project.getProjectModelKind()` strings; the issue and check methods dispatch on `instanceof`,
 * and the first match wins. Navigation goes through `UIStates.setGoing` with a lambda, so the
 * state object is built when that lambda runs, not when the method is called. Several methods
 * delegate to each other. `switchToUISEditor` falls back to `switchToUIS`, which hands postcards
 * and calendars to `switchToUISPostcard` and `switchToUISCalendar`. The three `switchToUISStart`
 * overloads chain into one another. The article-id overload of `switchToUIS` must run off the main
 * thread, creates and initialises a new workspace project for the article's category, and only
 * then navigates.
 */
package de.brilaro.cewe.cewefotowelt.ui.task;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.brilaro.wdg.IGraphics;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.applib.eventbox.editor.ProjectModelEventBox;
import de.brilaro.applib.eventbox.ui.UIS_EventBoxOverview;
import de.brilaro.applib.eventbox.ui.task.prjcheck.ProjectCheckDialogEventBox;
import de.brilaro.applib.eventbox.ui.task.prjcheck.collector.ProjectCheckEventBox;
import de.brilaro.applib_mobilecase.mobilecase_overview.UIS_MobileCaseOverview;
import de.brilaro.applib_mobilecase.model.CaseData;
import de.brilaro.applib_mobilecase.model.ProjectModelCase;
import de.brilaro.applib_mobilecase.model.UtilCaseDataKt;
import de.brilaro.applib_mobilecase.ui.task.editor.enginetasks.render.PPE_Cases;
import de.brilaro.applib_mobilecase.ui.task.prjcheck.ProjectCheckDialogCase;
import de.brilaro.applib_mobilecase.ui.task.prjcheck.collector.ProjectCheckCase;
import de.brilaro.cewe.adventcalendar.AdventCalendarEditor;
import de.brilaro.cewe.adventcalendar.CWProjectAdventCalendar;
import de.brilaro.cewe.adventcalendar.ProjectDocumentAdventCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.assistent.UIS_OverviewAdventCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.ProjectModelAdventCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.UIS_EditorAdventCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.UIS_EditorCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.UtilCalenderDependencies;
import de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.render.ArtworkDrawerAdventCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.render.PPE_AdventCalendar;
import de.brilaro.cewe.applib.calendar.ui.task.overview.UIS_CalendarOverview;
import de.brilaro.cewe.applib.calendar.ui.task.prjcheck.ProjectCheckDialogCalendar;
import de.brilaro.cewe.applib.card.ui.task.editor.UIS_EditorCard;
import de.brilaro.cewe.applib.card.ui.task.editor.engines.ArtworkDrawerCard;
import de.brilaro.cewe.applib.card.ui.task.editor.util.Utils;
import de.brilaro.cewe.applib.card.ui.task.prjcheck.ProjectCheckDialogCard;
import de.brilaro.cewe.applib.card.ui.task.prjcheck.collector.ProjectCheckCard;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.dlc.UtilDependencies;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.modules.moduriparse.ModUriAdditionalProjectContent;
import de.brilaro.cewe.applib.core.ui.task.AbsParcelableArgsUISKt;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.applib.core.ui.task.editor_new.AbsProjectModel;
import de.brilaro.cewe.applib.core.ui.task.my_account.UIS_MyAccount;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.IPriceListSpecifics;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PricelistActivity;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.ProjectCheckDialogPPM;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.ProjectCheck;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.ProjectCheckPPMDefault;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.ui.task.startscreen.UtilStartscreenNew;
import de.brilaro.cewe.applib.core.utils.UtilArticles;
import de.brilaro.cewe.applib.postcard.ui.task.editor.UIS_EditorPostcard;
import de.brilaro.cewe.applib.postcard.ui.task.editor.enginetasks.render.PPE_CewePostcard;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.AbsUIS_PrintList;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.DfmOrderManager;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.view.ViewDfmCode;
import de.brilaro.cewe.applib.print.ui.task.editor.enginetasks.render.PPE_CewePrint;
import de.brilaro.cewe.applib.print.ui.task.prjcheck.ProjectCheckDialogPrints;
import de.brilaro.cewe.applib.print.ui.task.prjcheck.collector.ProjectCheckAbstractPrints;
import de.brilaro.cewe.applib.print.ui.task.prjcheck.collector.ProjectCheckPrintCreative;
import de.brilaro.cewe.applib.print.util.UtilPrintInfo;
import de.brilaro.cewe.applib.print.util.UtilPrintTypes;
import de.brilaro.cewe.applib.print.util.printutils.UtilCreativePrintArticles;
import de.brilaro.cewe.applib.print.util.printutils.UtilXtciPrintArticles;
import de.brilaro.cewe.applib_book.ProjectModelBook;
import de.brilaro.cewe.applib_book.assistent.photobook.UIS_AssistentTitlePB;
import de.brilaro.cewe.applib_book.assistent.photobook.UIS_StyleSelectionPhotobook;
import de.brilaro.cewe.applib_book.overview.UIS_PhotobookOverview;
import de.brilaro.cewe.applib_book.utils.UtilPhotobook;
import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.book.render.ArtworkDrawerPhotobook;
import de.brilaro.cewe.calendar.CWProjectCalendar;
import de.brilaro.cewe.calendar.CalendarEditor;
import de.brilaro.cewe.calendar.CalendariumSettings;
import de.brilaro.cewe.calendar.ProjectDocumentCalendar;
import de.brilaro.cewe.card.CWProjectCard;
import de.brilaro.cewe.card.ProjectDocumentCard;
import de.brilaro.cewe.cases.CWProjectCase;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.applib.core.modules.ServicePrefetchDLC;
import de.brilaro.cewe.cewefotowelt.service.ServiceStartScreenCategories;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPhotoscreen;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPoster;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorPrintCreative;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.UIS_EditorWallDeco;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.ArtworkDrawerWallDeco;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PPE_CeweCalendar;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PPE_CewePhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PPE_CewePhotoscreen;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PPE_CeweCard;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PPE_CewePoster;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PPE_CewePrintCreative;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render.PPE_CeweWallDeco;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_DFMPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_XTCIPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.PriceListSpecifics;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.debug.UIS_Development;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilSelectionState;
import de.brilaro.cewe.event_box.CWProjectEventBox;
import de.brilaro.cewe.photoscreen.CWProjectPhotoscreen;
import de.brilaro.cewe.photoscreen.PhotoscreenEditor;
import de.brilaro.cewe.photoscreen.ProjectDocumentPhotoscreen;
import de.brilaro.cewe.postcard.CWProjectPostcard;
import de.brilaro.cewe.poster.CWProjectPoster;
import de.brilaro.cewe.poster.CWProjectWallDeco;
import de.brilaro.cewe.poster.PosterEditor;
import de.brilaro.cewe.poster.ProjectDocumentPoster;
import de.brilaro.cewe.poster.ProjectDocumentWallDeco;
import de.brilaro.cewe.poster.WallDecoEditor;
import de.brilaro.cewe.printcreative.CWProjectPrintCreative;
import de.brilaro.cewe.printcreative.PrintCreativeEditor;
import de.brilaro.cewe.printcreative.ProjectDocumentCreativePrint;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.CWProjectOMSPrints;
import de.brilaro.cewe.prints.CWProjectXTCIPrints;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;

import std.Procedure;
import std.datasource.DataSourcePool;

/**
 * Declares no fields. Its only own state is the monitor taken by the article-id `switchToUIS`
 * overload; everything else comes from the arguments and from static helpers.
 */
public class ProjectSpecificsFotowelt implements ProjectSpecifics.IProjectSpecifics<UIController> {

    @Override
    public IPriceListSpecifics getPricelistSpecifics() {
        // A new `PriceListSpecifics` is created on each call; nothing is cached here, so two
        // callers never get the same instance.
        return new PriceListSpecifics();
    }

    @Override
    public void switchToPhotobookStyleChooser(final UIController uiController, InfoAssistent infoAssistent) {
        // Always a forward transition, and the state is built lazily by the lambda, which captures
        // the given assistant info.
        UIStates.setGoingForward(uiController, () -> new UIS_StyleSelectionPhotobook(uiController, infoAssistent));
    }

    @Override
    public void switchToUISPhotobookTitle(UIStates.UIDirection direction, final UIController uiController, InfoAssistent infoAssistent) {
        // The `direction` argument does not select the transition; `setGoingForward` is used
        // whatever value is passed.
        UIStates.setGoingForward(uiController, () -> new UIS_AssistentTitlePB(uiController, infoAssistent));
    }

    @Override
    public void checkForStartscreenOrdersFromDeeplink(Context context) {
        // The flag is stored whether or not a start screen exists, so the request outlives this
        // call. `apply()` updates the in-memory preferences at once and writes to disk
        // asynchronously, so a read right after this line already sees `true`.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("CHECK_ADJUST_STARTSCREEN_KATEGORY_KEY", true).apply();
        // forward the deeplink to a start screen that is already shown
        if (UIS_MainStart.getInstance() != null) {
            // `getInstance()` is called a second time here, so the instance that receives the call
            // is the one current at this moment.
            UIS_MainStart.getInstance().switchToProductFromAdjustDeeplink();
        }
    }

    @Override
    public void switchToUIS(final UIStates.UIDirection direction, final UIController uiController, final String comingFrom, CWProject project, boolean selectPages, View... targetViews) {
        if (project == null) throw new NullPointerException();
        if (project.getProjectModelKind().equals("cwpostcard")) {
            // Postcards always open with `selectSide` set to `false` from this entry point.
            switchToUISPostcard(direction, uiController, comingFrom, project, selectPages, false, targetViews);
        } else if (project.getProjectModelKind().equals("cwbook")) {
            // Only the project id reaches the overview; `selectPages`, `comingFrom` and
            // `targetViews` are not passed for books.
            UIStates.setGoing(direction, uiController, () -> new UIS_PhotobookOverview(uiController, project.getId()));
        } else if (project.getProjectModelKind().equals("cwcalendar")) {
            switchToUISCalendar(direction, uiController, comingFrom, project, selectPages, targetViews);
        } else if (project.getProjectModelKind().equals("cwposter")) {
            UIStates.setGoing(direction, uiController, () -> new UIS_EditorPoster(uiController, comingFrom, project, selectPages, targetViews));
        } else if (project.getProjectModelKind().equals("cwwalldeco")) {
            UIStates.setGoing(direction, uiController, () -> new UIS_EditorWallDeco(uiController, comingFrom, project, selectPages, targetViews));
        } else if (project.getProjectModelKind().equals("cwprintcreative")) {
            UIStates.setGoing(direction, uiController, () -> new UIS_EditorPrintCreative(uiController, comingFrom, project, selectPages, targetViews));
        } else if (project.getProjectModelKind().equals("PHOTO_DESK_XTCI")) {
            // The cast runs inside the lambda, so a project whose kind string says
            // `PHOTO_DESK_XTCI` but whose class is not a `CWProjectAbstractPrints` fails with
            // `ClassCastException` only when the state is built.
            UIStates.setGoing(direction, uiController, () -> new UIS_XTCIPrintList(uiController, (CWProjectAbstractPrints) project));
        } else if (project.getProjectModelKind().equals("PHOTO_DESK_OMS")) {
            // The same lazy cast applies here: the kind string and the `CWProjectOMSPrints` class
            // must agree.
            UIStates.setGoing(direction, uiController, () -> new UIS_DFMPrintList(uiController, (CWProjectOMSPrints) project));
        } else if (project.getProjectModelKind().equals("cwphotoscreen")) {
            UIStates.setGoing(direction, uiController, () -> new UIS_EditorPhotoscreen(uiController, comingFrom, project, selectPages, targetViews));
        } else if (project.getProjectModelKind().equals("cwcard")) {
            // The card editor receives a second lambda that builds a fresh shopping cart state
            // each time it is invoked.
            UIStates.setGoing(direction, uiController, () -> new UIS_EditorCard(uiController, comingFrom, project, selectPages, () -> new UIS_Shoppingcart(uiController), targetViews));
        } else if (project.getProjectModelKind().equals("cwadventcalendar")) {
            // The cast assumes that kind `"cwadventcalendar"` always comes with a
            // `CWProjectAdventCalendar`. `isOldProject()` then chooses between the single-screen
            // editor and the overview.
            if (((CWProjectAdventCalendar) project).isOldProject()) {
                // The analytics event is logged immediately, on every opening of an old project,
                // before the state lambda runs. It is logged with no parameters.
                FirebaseAnalytics.getInstance(uiController.getContext()).logEvent("adventcalendar_opened_old", null);
                UIStates.setGoing(direction, uiController, () -> new UIS_EditorAdventCalendar(uiController, comingFrom, project, selectPages, targetViews));
            } else {
                // The overview gets a bundle built only from the project id.
                UIStates.setGoing(direction, uiController, () -> new UIS_OverviewAdventCalendar(uiController, UIS_OverviewAdventCalendar.createBundle(project.getId())));
            }
        } else if (project.getProjectModelKind().equals("cwcases")) {
            // Mobile case projects are wrapped by a static factory that takes the whole project
            // rather than its id.
            UIStates.setGoing(direction, uiController, () -> UIS_MobileCaseOverview.createWithCWProject(uiController, project));
        } else if (project.getProjectModelKind().equals("cweventbox")) {
            // The event box state is created first and its arguments are attached afterwards by
            // `withArgs`. The bundle carries the project id as its last value.
            UIStates.setGoing(direction, uiController, () -> AbsParcelableArgsUISKt.withArgs(new UIS_EventBoxOverview(uiController), UIS_EventBoxOverview.createBundle(uiController, 0, null, null, project.getId())));
        } else {
            throw new UnsupportedOperationException("Unsupported project type: " + project.getProjectModelKind());
        }
    }

    @Override
    public void switchToUIS(final UIStates.UIDirection direction, final UIController uiController, String comingFrom, Class editor, boolean selectPages, View... targetViews) {
        if (editor == null) throw new IllegalArgumentException("editor may not be null");
        if (editor == UIS_EditorCalendar.class) {
            // Because the project is null, `switchToUISCalendar` never takes its overview branch
            // from here and always opens the calendar editor.
            switchToUISCalendar(direction, uiController, comingFrom, null, selectPages, targetViews);
        } else if (editor == UIS_EditorPoster.class) {
            UIStates.setGoing(direction, uiController, () -> new UIS_EditorPoster(uiController, comingFrom, null, selectPages, targetViews));
        } else if (editor == UIS_EditorWallDeco.class) {
            UIStates.setGoing(direction, uiController, () -> new UIS_EditorWallDeco(uiController, comingFrom, null, selectPages, targetViews));
        } else if (editor == UIS_EditorPhotoscreen.class) {
            UIStates.setGoing(direction, uiController, () -> new UIS_EditorPhotoscreen(uiController, comingFrom, null, selectPages, targetViews));
        } else if (editor == UIS_EditorPrintCreative.class) {
            UIStates.setGoing(direction, uiController, () -> new UIS_EditorPrintCreative(uiController, comingFrom, null, selectPages, targetViews));
        } else if (editor == UIS_EditorPostcard.class) {
            // A fresh empty array is passed in place of the caller's `targetViews` for postcards.
            switchToUISPostcard(direction, uiController, comingFrom, null, selectPages, false, new View[0]);
        } else if (editor == UIS_EditorAdventCalendar.class) {
            UIStates.setGoing(direction, uiController, () -> new UIS_EditorAdventCalendar(uiController, comingFrom, null, selectPages, targetViews));
        } else if (editor == UIS_EditorPhotobook.class) {
            UIStates.setGoing(direction, uiController, () -> new UIS_EditorPhotobook(uiController, comingFrom, null, selectPages, targetViews));
        } else if (editor == UIS_EditorCard.class) {
            // As in the project overload, the card editor is given a lambda that creates the
            // shopping cart state.
            UIStates.setGoing(direction, uiController, () -> new UIS_EditorCard(uiController, comingFrom, null, selectPages, () -> new UIS_Shoppingcart(uiController), targetViews));
        } else {
            throw new UnsupportedOperationException("Unsupported editor class: " + editor.getName());
        }
    }

    @Override
    public void switchToUISEditor(final UIStates.UIDirection direction, final UIController uiController, final String comingFrom, CWProject project, boolean selectPages, View... targetViews) {
        if (project == null) throw new NullPointerException();
        if (project.getProjectModelKind().equals("cwbook")) {
            switchToUISPhotobook(direction, uiController, comingFrom, project, selectPages, targetViews);
        } else {
            switchToUIS(direction, uiController, comingFrom, project, selectPages, targetViews);
        }
    }

    @Override
    public IArtworkDrawer createArtworkDrawer(UIController controller, IGraphics graphics, CWProject project, GroupId startInGroup) {
        switch (project.getProjectModelKind()) {
            case "cwcalendar":
            case "cwprintcreative":
            case "cwcases":
            case "cweventbox":
            case "cwphotoscreen":
            case "cwposter":
            case "cwpostcard": {
                // The grouped labels above share this block. These kinds get a plain
                // `ArtworkDrawer` with no document-specific editor.
                ArtworkDrawer artworkDrawer = new ArtworkDrawer(graphics, controller.getCEWE().getModule(CWMResources.class).getFactory(), .4f);
                artworkDrawer.setClippingMode(IArtworkDrawer.ClippingMode.TRANSPARENT);
                return artworkDrawer;
            }
            case "cwadventcalendar": {
                // The document is taken from the project's model, and an editor over it is handed
                // to the advent calendar drawer. The model is expected to be present.
                ProjectDocumentAdventCalendar document = ((CWProjectAdventCalendar) project).getModel().get();
                AdventCalendarEditor editor = AdventCalendarEditor.edit(controller.getCEWE().getModule(CWMResources.class).getFactory(), document);
                ArtworkDrawer artworkDrawer = new ArtworkDrawerAdventCalendar(graphics, controller.getCEWE().getModule(CWMResources.class).getFactory(), .4f, editor);
                artworkDrawer.setClippingMode(IArtworkDrawer.ClippingMode.TRANSPARENT);
                return artworkDrawer;
            }
            case "cwbook": {
                ProjectDocumentBook document = (ProjectDocumentBook) project.getModel().get();
                // The book editor needs both the document and the project object.
                BookEditor editor = BookEditor.edit(controller.getCEWE().getModule(CWMResources.class).getFactory(), document, (CWProjectBook) project);
                ArtworkDrawerPhotobook artworkDrawer = new ArtworkDrawerPhotobook(graphics, controller.getCEWE().getModule(CWMResources.class).getFactory(), editor, .4f);
                // The start group is set on the drawer before it is returned, so rendering begins
                // in that group.
                artworkDrawer.setGroupId(startInGroup);
                artworkDrawer.setClippingMode(IArtworkDrawer.ClippingMode.TRANSPARENT);
                return artworkDrawer;
            }
            case "cwcard": {
                ProjectDocumentCard document = (ProjectDocumentCard) project.getModel().get();
                // The card drawer takes the document and the start group directly in its
                // constructor instead of through an editor.
                ArtworkDrawer artworkDrawer = new ArtworkDrawerCard(graphics, controller.getCEWE().getModule(CWMResources.class).getFactory(), .4f, document, startInGroup);
                artworkDrawer.setClippingMode(IArtworkDrawer.ClippingMode.TRANSPARENT);
                return artworkDrawer;
            }
            case "cwwalldeco": {
                // The wall deco editor is created inline over the project's document and passed as
                // the drawer's last argument.
                ArtworkDrawer artworkDrawer = new ArtworkDrawerWallDeco(graphics, controller.getCEWE().getModule(CWMResources.class).getFactory(), .4f, WallDecoEditor.edit(controller.getCEWE().getModule(CWMResources.class).getFactory(), (ProjectDocumentWallDeco) project.getModel().get()));
                artworkDrawer.setClippingMode(IArtworkDrawer.ClippingMode.TRANSPARENT);
                return artworkDrawer;
            }
        }
        throw new UnsupportedOperationException("Unsupported project type: " + project.getProjectModelKind());
    }

    @Override
    public IProductPreviewEngine createProductPreviewEngine(UIController controller, PRE_Cewe zoomEngine, CWProject project) {
        if (zoomEngine == null) {
            // The image controller reads from the project's data sources merged with the
            // controller's global pool, in that argument order.
            zoomEngine = new PRE_Cewe(controller, ImageController.create(AndroidGraphics.getInstance(), DataSourcePool.merge(project.getDSPool(), controller.getGlobalVFSPool())), AreaHelper.CreateWithProject(project), null);
            // `setProject` is called only on an engine built here; a passed-in engine keeps
            // whatever project it already has.
            zoomEngine.setProject(project);
        }
        switch (project.getProjectModelKind()) {
            case "cwcalendar": {
                CWMResources resourcesModule = controller.getCEWE().getModule(CWMResources.class);
                ProjectDocumentCalendar projectDoc = (ProjectDocumentCalendar) project.getModel().get();
                CalendarEditor calendarEditor = CalendarEditor.edit(resourcesModule.getFactory(), projectDoc);
                return new PPE_CeweCalendar(controller, zoomEngine, project, calendarEditor);
            }
            case "cwbook": {
                CWProjectBook projBook = (CWProjectBook) project;
                CWMResources module = controller.getCEWE().getModule(CWMResources.class);
                ProjectDocumentBook doc = (ProjectDocumentBook) project.getModel().get();
                BookEditor editor = BookEditor.edit(module.getFactory(), doc, projBook);

                return new PPE_CewePhotobook(controller, zoomEngine, project, editor);
            }
            case "cwposter": {
                CWMResources module = controller.getCEWE().getModule(CWMResources.class);
                CWResourcesFactory factory = module.getFactory();
                ProjectDocumentPoster doc = (ProjectDocumentPoster) project.getModel().get();
                PosterEditor editor = PosterEditor.edit(factory, doc);


                return new PPE_CewePoster(controller, zoomEngine, project, editor);
            }
            // This case has no braces, so `resourcesModule`, `projectDoc` and
            // `printCreativeEditor` are in the scope of the whole switch. A later case that
            // declares one of these names would not compile unless it is wrapped in its own block.
            case "cwprintcreative":
                CWMResources resourcesModule = controller.getCEWE().getModule(CWMResources.class);
                ProjectDocumentCreativePrint projectDoc = (ProjectDocumentCreativePrint) project.getModel().get();
                PrintCreativeEditor printCreativeEditor = PrintCreativeEditor.edit(resourcesModule.getFactory(), projectDoc);
                return new PPE_CewePrintCreative(controller, zoomEngine, project, printCreativeEditor);

            case "PHOTO_DESK_XTCI":
                // XTCI print projects need no editor; the engine works from the project itself.
                return new PPE_CewePrint(controller, zoomEngine, project);

            case "cwwalldeco": {
                CWMResources module = controller.getCEWE().getModule(CWMResources.class);
                CWResourcesFactory factory = module.getFactory();
                ProjectDocumentWallDeco doc = (ProjectDocumentWallDeco) project.getModel().get();
                WallDecoEditor editor = WallDecoEditor.edit(factory, doc);
                return new PPE_CeweWallDeco(controller, zoomEngine, project, editor);
            }
            case "cwpostcard":
                // The postcard engine is given neither the project nor an editor.
                return new PPE_CewePostcard(controller, zoomEngine);
            case "cwcard":
                // An unchecked generic cast. It succeeds at runtime for any `CWProject`, so a
                // wrong document type would surface only when the engine reads the model.
                return new PPE_CeweCard(controller, zoomEngine, (CWProject<ProjectDocumentCard>) project);
            case "cwphotoscreen": {
                ProjectDocumentPhotoscreen doc = (ProjectDocumentPhotoscreen) project.getModel().get();
                PhotoscreenEditor editor = PhotoscreenEditor.edit(controller.getCEWE().getModule(CWMResources.class).getFactory(), doc);
                return new PPE_CewePhotoscreen(controller, zoomEngine, project, editor);
            }
            case "cwcases": {
                CWProjectCase projectCase = (CWProjectCase) project;

                // The case engine takes the context, not the controller, and does not use the zoom
                // engine.
                return new PPE_Cases(controller.getContext(), projectCase);
            }
            case "cwadventcalendar": {
                CWProjectAdventCalendar projectCase = (CWProjectAdventCalendar) project;
                // Advent calendars have a separate engine class here, fed only with the context
                // and the typed project.
                return new PPE_AdventCalendar(controller.getContext(), projectCase);

            }
        }
        throw new UnsupportedOperationException("Unsupported project type: " + project.getProjectModelKind());
    }

    @Override
    public void switchToUIS(final UIStates.UIDirection direction, final UIController uiController, String comingFrom, int articleId, boolean asSlides, ModUriAdditionalProjectContent additionalContent, View... targetViews) {
        // The monitor on this instance ensures that two article-based creations on the same object
        // never run at once.
        synchronized (this) {
            // Must not run on the main thread. The branches below download dependencies and
            // resolve workspace creation with `get()`.
            main.assertNotInMain();

            CWResourcesFactory factory = uiController.getCEWE().getModule(CWMResources.class).getFactory();

            List<ArticleCategory> cats = null;
            try {
                cats = factory.getArticleProvider().getArticleCategories(articleId);
            } catch (EntityNotFoundException e) {
                // A missing article is only printed; `cats` stays null, and the code falls through
                // to the start screen at the end.
                e.printStackTrace();
            }

            if (cats != null) {

                for (ArticleCategory cat : cats) {
                    // The style id comes from the additional content when it has one, otherwise
                    // from a fixed default id. A failure to ensure previews is only logged, under
                    // a logger named after `ServicePrefetchDLC`. A failure of `getDesignStyle`
                    // itself is caught by the outer handler and rethrown as `RuntimeException`.
                    if (cat == ArticleCategory.Photobook) {
                        DesignStyleV2 designStyle;
                        try {
                            if (additionalContent != null && additionalContent.getStyle() != null) {
                                designStyle = uiController.getCEWE().getModule(CWMResources.class).getFactory().getDlcManager().getDesignStyle(additionalContent.getStyle());
                                try {
                                    uiController.getCEWE().getModule(CWMResources.class).getFactory().getDlcManager().ensureDesignStylePreviews(additionalContent.getStyle());
                                } catch (DLCManager.DLCManagerException | InterruptedException ex) {
                                    LoggerFactory.getLogger(ServicePrefetchDLC.class).error("Could not ensure previews", ex);
                                }
                            } else {
                                designStyle = uiController.getCEWE().getModule(CWMResources.class).getFactory().getDlcManager().getDesignStyle("125105");
                                try {
                                    uiController.getCEWE().getModule(CWMResources.class).getFactory().getDlcManager().ensureDesignStylePreviews("125105");
                                } catch (DLCManager.DLCManagerException | InterruptedException ex) {
                                    LoggerFactory.getLogger(ServicePrefetchDLC.class).error("Could not ensure previews", ex);
                                }
                            }


                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        // The workspace project is created only after the style has resolved, so a
                        // style failure leaves no new book behind.
                        CWProjectBook project = uiController.getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(CWProjectBook.class, "", DTProjectStatus.ProjectStatus.Normal).get();
                        try {
                            // The book is initialised with the article id, two fixed strings, the
                            // number 26 and the resolved style. Any failure is printed and then
                            // rethrown.
                            project.initEmpty(articleId, "testbuch", "Super Urlaub", 26, designStyle);
                        } catch (Exception e) {
                            e.printStackTrace();
                            throw new RuntimeException(e);
                        }
                        uiController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventCreateProject(uiController.getCEWE().getModule(CWMResources.class).getFactory(), project);
                        // Navigation goes through the static `ProjectSpecifics` entry point with
                        // page selection on. The analytics event has already been sent.
                        ProjectSpecifics.switchToUISPhotobook(direction, uiController, "clicking on bastelmenu", project, true);
                        return;
                    } else if (cat == ArticleCategory.Photoprint) {
                        // The workspace is reached through `uiController.getWorkspace()` here, not
                        // through the workspace module used by the other branches.
                        CWProjectAbstractPrints project = uiController.getWorkspace().create(CWProjectOMSPrints.class, "Test", DTProjectStatus.ProjectStatus.Normal).get();

                        // Opens the photo selection with the print list class as the follow-up and
                        // the standard format read from the context.
                        UIStates.setGoing(direction, uiController, () -> new UIS_Photoselection(uiController, "coming from intent", AbsUIS_PrintList.class, project, UIS_XTCIPrintList.getStandardFormat(uiController.getContext())));
                        // In this branch alone, the analytics event is sent after the transition
                        // has been requested.
                        uiController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventCreateProject(uiController.getCEWE().getModule(CWMResources.class).getFactory(), project);
                        return;
                    } else if (cat == ArticleCategory.Postcards) {
                        // The project is created in the workspace before initialisation. Any
                        // `Throwable` from the init calls or from analytics is rethrown wrapped,
                        // with the project already created.
                        CWProjectPostcard project = uiController.getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(CWProjectPostcard.class, "", DTProjectStatus.ProjectStatus.Normal).get();
                        try {
                            // Template content is used only when both the first and second page
                            // carry a template. Otherwise, including when fewer than two pages
                            // are given, the postcard starts empty.
                            if (additionalContent != null && additionalContent.getPages() != null && additionalContent.getPages().length > 1 && additionalContent.getPages()[0].getTemplate() != null && additionalContent.getPages()[1].getTemplate() != null) {
                                // Each page contributes its template, background, texts and
                                // images, in this fixed page 0, page 1 order.
                                project.initNew(articleId, getProjectName(uiController.getContext()), additionalContent.getPages()[0].getTemplate(), additionalContent.getPages()[1].getTemplate(), additionalContent.getPages()[0].getBackground(), additionalContent.getPages()[1].getBackground(), additionalContent.getPages()[0].getTexts(), additionalContent.getPages()[1].getTexts(), additionalContent.getPages()[0].getImages(), additionalContent.getPages()[1].getImages());
                            } else {
                                // The name comes from `getProjectName`, so it carries the current
                                // date in the device's format.
                                project.initEmpty(articleId, getProjectName(uiController.getContext()), 2, 1);
                            }

                            uiController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventCreateProject(uiController.getCEWE().getModule(CWMResources.class).getFactory(), project);
                        } catch (Throwable e) {
                            throw new RuntimeException(e);
                        }
                        // Opens the postcard editor with page selection on and side selection off.
                        ProjectSpecifics.switchToUISPostcard(direction, uiController, "clicking on bastelmenu", project, true, false);
                        return;
                    } else if (cat == ArticleCategory.Calendar) {
                        CWProjectCalendar project = null;
                        CalendariumSettings settings = new CalendariumSettings();
                        settings.setStartMonth(CalendariumSettings.Month.JANUARY);
                        settings.setStartYear(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR));
                        settings.setHolidays(false);
                        settings.setLocale(uiController.getCEWE().getModule(CWMSetup.class).getConfiguration().getLocale());
                        settings.setHasCopyright(true);
                        // A style from the additional content is the calendar's design element
                        // (as the photobook's style is). Without it, the fixed default design id is used.
                        if (additionalContent != null && additionalContent.getStyle() != null) {
                            settings.setDesignElementId(additionalContent.getStyle());
                        } else {
                            settings.setDesignId("488-CAL11-SF");
                        }
                        try {
                            // Dependencies are downloaded before the project is created. A failed
                            // download therefore throws before any new calendar project exists in
                            // the workspace.
                            // the default design's element is the portal's design of its production id, as the
                            // assistant sets both from one design (the overview reads the element); where the
                            // portal has none, the calendar gets plain month sheets
                            if (settings.getDesignElementId() == null) {
                                // This runs only when no style was given. It scans every design
                                // for the article's type, and the last design whose production id
                                // equals the fixed default id sets the element id, so later
                                // matches overwrite earlier ones.
                                for (de.obberix.dlp.model.Design d : factory.getDlcManager().getDLP().getAllDesigns(new DLCManager.DLP.GetAllDesigns(factory.getArticleProvider().getArticleById(articleId).getType()))) {
                                    if (settings.getDesignId().equals(d.getProductionId())) settings.setDesignElementId(String.valueOf(d.getDesignElementId()));
                                }
                            }
                            // Without an element id, nothing is downloaded and the project is
                            // still created.
                            if (settings.getDesignElementId() != null) UtilCalenderDependencies.downloadCalendarDependencies(uiController.getContext(), settings.getDesignElementId());
                            project = uiController.getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(CWProjectCalendar.class, "", DTProjectStatus.ProjectStatus.Normal).get();
                            // `initEmpty` receives the settings object, so any change made to the
                            // settings above must happen before this line.
                            project.initEmpty(articleId, "calendar", "", settings);
                            uiController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventCreateProject(uiController.getCEWE().getModule(CWMResources.class).getFactory(), project);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        // Because the project is non-null, the calendar may open in its overview
                        // if the configuration enables it.
                        switchToUISCalendar(direction, uiController, "clicking on bastelmenu", project, true);
                        return;
                    } else if (cat == ArticleCategory.Poster) {
                        // Both the workspace entry name and the init name are `"poster"`.
                        CWProjectPoster project = uiController.getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(CWProjectPoster.class, "poster", DTProjectStatus.ProjectStatus.Normal).get();
                        try {
                            project.initEmpty(articleId, "poster", UtilWDYPPM.Orientation.DEFAULT);
                            uiController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventCreateProject(uiController.getCEWE().getModule(CWMResources.class).getFactory(), project);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        UIStates.setGoing(direction, uiController, () -> new UIS_EditorPoster(uiController, "clicking on bastelmenu", project, true));
                        return;

                    } else if (cat == ArticleCategory.WallDeco) {
                        // The workspace entry is named `"poster"`, while the project is
                        // initialised with `"wallDeco"`.
                        CWProjectWallDeco project = uiController.getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(CWProjectWallDeco.class, "poster", DTProjectStatus.ProjectStatus.Normal).get();
                        try {
                            project.initEmpty(articleId, "wallDeco", UtilWDYPPM.Orientation.DEFAULT);
                            uiController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventCreateProject(uiController.getCEWE().getModule(CWMResources.class).getFactory(), project);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        UIStates.setGoing(direction, uiController, () -> new UIS_EditorWallDeco(uiController, "clicking on bastelmenu", project, true));
                        return;

                    } else if (cat == ArticleCategory.PrintCreative) {
                        // Print creative projects are initialised with only a name; the article id
                        // is not passed.
                        CWProjectPrintCreative project = uiController.getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(CWProjectPrintCreative.class, "", DTProjectStatus.ProjectStatus.Normal).get();
                        try {
                            project.initEmpty("creative");
                            uiController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventCreateProject(uiController.getCEWE().getModule(CWMResources.class).getFactory(), project);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        UIStates.setGoing(direction, uiController, () -> new UIS_EditorPrintCreative(uiController, "clicking on bastelmenu", project, true));
                        return;

                    } else if (cat == ArticleCategory.Photoscreen) {
                        CWProjectPhotoscreen project = uiController.getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(CWProjectPhotoscreen.class, "", DTProjectStatus.ProjectStatus.Normal).get();
                        try {
                            project.initEmpty(articleId, "photoscreen", UtilWDYPPM.Orientation.DEFAULT);
                            uiController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventCreateProject(uiController.getCEWE().getModule(CWMResources.class).getFactory(), project);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        UIStates.setGoing(direction, uiController, () -> new UIS_EditorPhotoscreen(uiController, "clicking on bastelmenu", project, true));
                        return;
                    } else if (cat == ArticleCategory.GreetingCard) {
                        CWProjectCard project = uiController.getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(CWProjectCard.class, "", DTProjectStatus.ProjectStatus.Normal).get();
                        try {
                            // The factory given to `createEmpty` is fetched through the
                            // `CWMResources` class in the core modules package. That is a
                            // different class from the imported `CWMResources` used for analytics
                            // on the next line.
                            project.createEmpty(uiController.getCEWE().getModule(de.brilaro.cewe.applib.core.modules.CWMResources.class).getFactory(), articleId, "greetingCard");
                            uiController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventCreateProject(uiController.getCEWE().getModule(CWMResources.class).getFactory(), project);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        UIStates.setGoing(direction, uiController, () -> new UIS_EditorCard(uiController, "clicking on bastelmenu", project, true, () -> new UIS_Shoppingcart(uiController)));
                        return;
                    } else if (cat == ArticleCategory.AdventCalendar) {
                        CWProjectAdventCalendar project = uiController.getCEWE().getModule(CWMWorkspace.class).getWorkspace().create(CWProjectAdventCalendar.class, "", DTProjectStatus.ProjectStatus.Normal).get();
                        try {
                            // Uses the factory fetched at the start of the method and the
                            // application's datasource pool from the context.
                            project.initEmpty(factory, articleId, "advent calendar", AbsApplicationCewe.getInstance(uiController.getContext()).getDatasourcePool(), UtilWDYPPM.Orientation.DEFAULT);
                            uiController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventCreateProject(uiController.getCEWE().getModule(CWMResources.class).getFactory(), project);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        UIStates.setGoing(direction, uiController, () -> new UIS_EditorAdventCalendar(uiController, "clicking on bastelmenu", project, true));
                        return;

                    }
                }
                // Reached when no category in the list has a branch. It returns without navigating
                // or creating a project.
                return;
            }

            // Reached only when the category lookup failed. The start screen is built from the
            // data supplied by `ServiceStartScreenCategories`.
            UIStates.setGoing(direction, uiController, ServiceStartScreenCategories.class, data -> new UIS_MainStart(uiController, "User started app by intent and is going to page", data));
        }
    }

    @Override
    public void switchToUISPhotobook(UIStates.UIDirection direction, final UIController uiController, String comingFrom, CWProject project, boolean selectAppropriatePage, View... targetViews) {
        // The photobook editor is built lazily. `selectAppropriatePage` and `targetViews` are
        // passed through unchanged.
        UIStates.setGoing(direction, uiController, () -> new UIS_EditorPhotobook(uiController, comingFrom, project, selectAppropriatePage, targetViews));
    }

    @Override
    public void switchToUISPostcard(UIStates.UIDirection direction, final UIController uiController, String comingFrom, CWProject project, boolean selectAppropriatePage, boolean selectSide, View... targetViews) {
        // The postcard editor gets a function that ignores its argument and returns a new shopping
        // cart state.
        UIStates.setGoing(direction, uiController, () -> new UIS_EditorPostcard(uiController, comingFrom, project, selectAppropriatePage, (p) -> new UIS_Shoppingcart(uiController), selectSide, targetViews));
    }

    @Override
    public void switchToUISCalendar(final UIStates.UIDirection direction, UIController uiController, String comingFrom, CWProject project, boolean selectAppropriatePage, View... targetViews) {
        Forked.forkRunIgnoreInterrupt(() -> {
            Context context = uiController.getContext();
            // With the overview enabled and a project given, the working project is set inside the
            // state factory, that is, when the state is actually built. That only happens on this branch.
            if (project != null && AbsApplicationCewe.getMConfiguration(context).getPhotoworldConfiguration().isCalendarOverviewEnabled()) {
                UIStates.setGoing(direction, uiController, () -> {
                    AbsApplicationCewe.setWorkingProject(context, project);
                    return new UIS_CalendarOverview(uiController, project.getId());
                });
            } else {
                // Used for a null project or a disabled overview. The editor gets a function for
                // the shopping cart state.
                UIStates.setGoing(direction, uiController, () -> new UIS_EditorCalendar(uiController, comingFrom, project, selectAppropriatePage, (p) -> new UIS_Shoppingcart(uiController), targetViews));
            }
        });
    }

    @Override
    public void switchToUISPrintList(UIStates.UIDirection direction, final UIController uiController, String comingFrom, CWProject project, boolean showSnackbar, boolean modal, String articleNr, View... targetViews) {
        if (project == null) throw new NullPointerException();
        if (project.getProjectModelKind().equals("PHOTO_DESK_XTCI")) {
            UIStates.setGoing(direction, uiController, () -> {
                // The list is created and configured inside the lambda, so `enableSnackBar` runs
                // only when the state is actually built.
                AbsUIS_PrintList list = new UIS_XTCIPrintList(uiController, (CWProjectAbstractPrints) project);
                list.enableSnackBar(modal, articleNr);
                return list;
            });
        } else if (project.getProjectModelKind().equals("PHOTO_DESK_OMS")) {
            UIStates.setGoing(direction, uiController, () -> {
                AbsUIS_PrintList list = new UIS_DFMPrintList(uiController, (CWProjectOMSPrints) project);
                list.enableSnackBar(modal, articleNr);
                return list;
            });
        } else {
            throw new UnsupportedOperationException("Unsupported project type: " + project.getProjectModelKind());
        }
    }

    @Override
    public void showProjectIssues(Context context, CWProject project, List<Issue> issues, Procedure<List<Issue>> onOrder, Runnable onCancel, Runnable onAboutToOrder) {
        if (project instanceof CWProjectCalendar) {
            ProjectCheckDialogCalendar.showIssues(context, project, issues, onOrder, onCancel, onAboutToOrder);
        } else if (project instanceof CWProjectCard) {
            ProjectCheckDialogCard.showIssues(context, project, issues, onOrder, onCancel, onAboutToOrder);
        } else if (project instanceof CWProjectCase) {
            ProjectCheckDialogCase.showIssues(context, project, issues, onOrder, onCancel, onAboutToOrder);
        } else if (project instanceof CWProjectEventBox) {
            ProjectCheckDialogEventBox.showIssues(context, project, issues, onOrder, onCancel, onAboutToOrder);
        } else if (project instanceof CWProjectPPM) {
            ProjectCheckDialogPPM.showIssues(context, project, issues, onOrder, onCancel, onAboutToOrder);
        } else if (project instanceof CWProjectAbstractPrints) {
            ProjectCheckDialogPrints.showIssues(context, issues, onOrder, onCancel, onAboutToOrder);
        } else {
            throw new UnsupportedOperationException("Unsupported project type: " + project.getProjectModelKind());
        }
    }

    @Override
    public ProjectCheck getProjectCheck(Context context, CWProject project) {
        if (project instanceof CWProjectCard) {
            return new ProjectCheckCard((CWProjectCard) project);
        } else if (project instanceof CWProjectPrintCreative) {
            return new ProjectCheckPrintCreative((CWProjectPrintCreative) project);
        } else if (project instanceof CWProjectCase) {
            return new ProjectCheckCase(context, (CWProjectCase) project);
        } else if (project instanceof CWProjectEventBox) {
            return new ProjectCheckEventBox(context, (CWProjectEventBox) project);
        } else if (project instanceof CWProjectPPM) {
            return new ProjectCheckPPMDefault((CWProjectPPM) project);
        } else if (project instanceof CWProjectAbstractPrints) {
            return new ProjectCheckAbstractPrints((CWProjectAbstractPrints) project);
        } else {
            throw new UnsupportedOperationException("Unsupported project type: " + project.getProjectModelKind());
        }
    }

    @Override
    public void switchToUISStart(UIStates.UIDirection direction, UIController controller, AbsActivityCewe.TabStrategy tabStrategy) {
        if (tabStrategy == AbsActivityCewe.TabStrategy.CLEAR) {
            UtilStartscreenNew.removeSavedActiveTab(controller.getContext());
        }

        switchToUISStart(direction, controller);
    }

    @Override
    public void switchToUISStart(UIStates.UIDirection direction, UIController controller) {
        // The saved selection state is dropped only on forward moves. Backward moves keep it.
        if (direction == UIStates.UIDirection.Forward) {
            UtilSelectionState.removeSavedSelectionState(controller.getContext());
        }

        switchToUISStart(direction, controller, "creating start screen");
    }

    @Override
    public void switchToUISStart(UIStates.UIDirection direction, UIController controller, String comingFrom) {
        // The start screen is built from data supplied through `ServiceStartScreenCategories`,
        // together with the given origin text.
        UIStates.setGoing(direction, controller, ServiceStartScreenCategories.class, data -> new UIS_MainStart(controller, comingFrom, data));
    }

    @Override
    public View createDfmOrderCodeView(Context context, Map<DTOrderInformation.CWOrderInfomation, Set<String>> orders, Runnable onCancel, Runnable onNothingFound) throws InterruptedException {
        // Find order to show
        DfmOrder orderToUse = DfmOrderManager.getLastUpdated(context);
        DTOrderInformation.CWOrderInfomation stickyOrder = null;
        for (DTOrderInformation.CWOrderInfomation order : orders.keySet()) {
            if (orderToUse != null && orderToUse.isApex()) {
                // an apex order is never shown here
                if (orders.get(order).contains(orderToUse.getProjectId())) {
                    if (onNothingFound != null) onNothingFound.run();
                }
                return null;
            }

            if (order.getDFMAccessCode() == null) continue;

            // we have a order with an access code (aka sticky or apex)
            if (orderToUse != null && orders.get(order).contains(orderToUse.getProjectId())) {
                // we have known this order -> update it
                stickyOrder = order;
                break;
            } else {
                // something wrong
                throw new IllegalStateException("found unexpected order in order-queue");
            }
        }

        if (stickyOrder != null) {
            // Copies into effectively final variables are needed because the lambdas capture them,
            // while `orderToUse` itself is reassigned below.
            final DTOrderInformation.CWOrderInfomation finalStickyOrder = stickyOrder;
            final DfmOrder finalOrderToUse = orderToUse;
            // The runnable marks the order sticky and copies the access code and the order id. The
            // paid flag can only be set to true here and is never cleared.
            DfmOrderManager.updateOrder(context, orderToUse, () -> {
                finalOrderToUse.setIsSticky(true);
                finalOrderToUse.setAccessCode(finalStickyOrder.getDFMAccessCode());
                finalOrderToUse.setXtciOrderId(finalStickyOrder.getOrderId());
                if (finalStickyOrder.isPaid()) {
                    finalOrderToUse.setPaid(true);
                }
            });
        } else {
            // no order with an access code -> nothing to show
            orderToUse = null;
        }

        if (orderToUse != null) {
            orderToUse.isPaid();
            // we have an order -> show view
            DfmOrder finalOrderToUse = orderToUse;
            // The view is created on the main thread and its result handed back to the caller's
            // thread.
            return main.returnFromMain(() -> {
                View view = ViewDfmCode.fromOrder(context, finalOrderToUse);
                ((ViewDfmCode) view).setCloseLinkListener((View closeLink) ->{
                    // Closing buries the order before running `onCancel`. `onCancel` must
                    // therefore be non-null whenever a view is returned.
                    DfmOrderManager.buryOrder(context, finalOrderToUse);
                    onCancel.run();
                });
                // The background is forced to white over whatever `fromOrder` set.
                view.setBackgroundColor(Color.WHITE);
                return view;
            });
        }

        // nothing to show
        return null;
    }


    @Override
    public void switchToUISPriceList(UIStates.UIDirection direction, de.brilaro.cewe.applib.core.ui.UIController controller, String comingFrom, List<PriceListCategories> categories, ArticleCategory articleCategory, CWProject project) {
        PricelistActivity.launch(controller.getContext(), categories, articleCategory);
    }

    @Override
    public void switchToUISDevelopment(UIStates.UIDirection direction, UIController controller) {
        // The development screen is built lazily, like the other states.
        UIStates.setGoing(direction, controller, () -> new UIS_Development(controller));
    }

    @Override
    public void switchToUISMyAccount(UIStates.UIDirection direction, UIController controller) {
        // The account screen is created with a fixed origin text.
        UIStates.setGoing(direction, controller, () -> new UIS_MyAccount(controller, "going to my account"));
    }

    @Override
    public void downloadRequisites(UIController controller, CWProject project) throws Exception {
        UtilDependencies.downloadProjectIndexDepdendencies(controller, project.getId());
        if (project.getModel().isPresent()) {
            if (project instanceof CWProjectCard) {
                Utils.downloadRequirements(controller, (ProjectDocumentCard) project.getModel().get());
            } else if (project instanceof CWProjectBook) {
                ProjectDocumentBook projectDocument = (ProjectDocumentBook) project.getModel().get();
                if (projectDocument.getDesignStyle() != null) {
                    UtilPhotobook.downloadRequirements(controller, projectDocument.getDesignStyle());
                }
            } else if (project instanceof CWProjectCalendar) {
                UtilCalenderDependencies.downloadCalendarDependencies(controller.getContext(), (CWProjectCalendar) project);
            }
        }
    }

    @Override
    public boolean isArticleSupported(Context context, int articleId, boolean normalized) {
        Set<ArticleCategory> articleCategories = UtilArticles.getArticleCategories(context, articleId);
        if (articleCategories.contains(ArticleCategory.Photoprint)) {
            return UtilXtciPrintArticles.isSupportedPrintArticle(context, articleId, normalized);
        } else if (articleCategories.contains(ArticleCategory.PrintCreative)) {
            return UtilCreativePrintArticles.isSupportedPrintArticle(context, articleId, normalized);
        } else if (articleCategories.contains(ArticleCategory.InstantPrint)) {
            return UtilPrintTypes.getSupportedDfmPrintArticles(context).contains(articleId);
        } else {
            // general check
            if (UtilArticles.getArticleProvider(context).hasArticle(articleId)) {
                return true;
            } else {
                if (UtilArticles.getArticleProvider(context).hasAddon(articleId)) {
                    return true;
                }

                return false;
            }
        }
    }

    @Override
    public List<Integer> getSupportedArticles(Context context, ArticleCategory... categories) {
        if (Arrays.contains(categories, ArticleCategory.Photoprint)) {
            return UtilXtciPrintArticles.getSupportedPrintArticles(context);
        } else if (Arrays.contains(categories, ArticleCategory.InstantPrint)) {
            return UtilPrintTypes.getSupportedDfmPrintArticles(context);
        } else if (Arrays.contains(categories, ArticleCategory.PrintCreative)) {
            return UtilCreativePrintArticles.getSupportedPrintArticles(context);
        } else if (Arrays.contains(categories, ArticleCategory.MobileCase)) {
            return UtilCaseDataKt.getSupportedArticles(CaseData.INSTANCE, context);
        } else {
            // general check
            return UtilArticles.getArticles(context, categories);
        }
    }

    @Override
    public String getArticleTitle(Context context, int articleId) {
        Set<ArticleCategory> articleCategories = UtilArticles.getArticleCategories(context, articleId);
        if (articleCategories.contains(ArticleCategory.PrintSimple)) {
            return UtilPrintInfo.getProductName(context, PrintType.fromArticleId(context, articleId));
        } else if (articleCategories.contains(ArticleCategory.MobileCase)) {
            CaseData.Category category = UtilCaseDataKt.getSupportedCategory(CaseData.INSTANCE, context, articleId);
            if (category != null) {
                return context.getString(category.getTitle());
            }
        }

        return UtilArticles.getEditorName(context, articleId);
    }

    @Override
    public boolean convertToSupportedArticles(Context context, CWProject project) {
        if (project != null && context != null) {
            // The creative-print case is detected by document type before the project class is
            // checked. It calls get() on the model only when the model is present.
            if (project.getModel().isPresent() && project.getModel().get() instanceof ProjectDocumentCreativePrint) {
                return UtilCreativePrintArticles.convertToSupportedArticles(context, project);
            } else if (project instanceof CWProjectXTCIPrints) {
                return UtilXtciPrintArticles.convertToSupportedArticles(context, project);
            } else if (project instanceof CWProjectOMSPrints) {
                CWProjectAbstractPrints prints = (CWProjectAbstractPrints) project;
                if (prints.getModel().isPresent()) {
                    List<String> articleIds = new ArrayList<>();
                    PrintCollection printCollection = prints.getModel().get();
                    // Each print's article id is mapped through its `PrintType` to that type's
                    // article id, in collection order and with duplicates kept. Two prints of the
                    // same type add the same id twice.
                    for (Print print : printCollection.prints()) {
                        // `articleId().get()` expects every print to carry an article id.
                        PrintType printType = PrintType.fromId(context, print.articleId().get());
                        articleIds.add("" + printType.getArticleId());
                    }

                    if (!articleIds.isEmpty()) {
                        // The index is written in an automatic save. The transaction lambda
                        // replaces the project's article list with the collected ids.
                        project.save(CWProject.SafeKind.Auto, (transaction) -> {
                            return CWProjectIndex.writeProjectArticles(transaction, new DTArticles(DTArticles.CWArticles.create(articleIds.toArray(new String[articleIds.size()]))));
                        });
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public <T extends CWProjectPPM<? extends ProjectDocument>> AbsProjectModel<T> getEditorProjectModel(Context context, T project, GroupId id) {
        ProjectModelCase projectModel = null;
        DataSourcePool pool = null;
        try {
            // If merging the pools is interrupted, the message is logged, the interrupt is kept
            // and no model is built.
            pool = DataSourcePool.merge(AbsApplicationCewe.getDatasourcePool(context), project.getDSPool());
        } catch (InterruptedException e) {
            // Only the exception message is logged, not the stack trace.
            Log.e(ProjectSpecificsFotowelt.class.getName(), e.getMessage());
            Thread.currentThread().interrupt();
            return null;
        }

        if (project instanceof CWProjectAdventCalendar) {
            return (AbsProjectModel<T>) (AbsProjectModel) new ProjectModelAdventCalendar(context, (CWProjectAdventCalendar) project, pool, id);
        } else if (project instanceof CWProjectEventBox) {
            return (AbsProjectModel<T>) (AbsProjectModel) new ProjectModelEventBox(context, (CWProjectEventBox) project, pool, id);
        } else if (project instanceof CWProjectBook) {
            return (AbsProjectModel<T>) (AbsProjectModel) new ProjectModelBook(context, (CWProjectBook) project, pool, id);
        } else if (project instanceof CWProjectCase) {
            return (AbsProjectModel<T>) (AbsProjectModel) new ProjectModelCase(context, (CWProjectCase) project, pool, id);
        }
        // `projectModel` is never assigned, so this returns null.
        return (AbsProjectModel<T>) (AbsProjectModel) projectModel;
    }

    @Override
    public Intent getLaunchIntent(Context context) {
        // An explicit intent for the app's main activity. No flags or extras are set.
        return new Intent(context, ActivityCeweFotowelt.class);
    }

    protected final String getProjectName(Context context) {
        // `DateFormat.getDateFormat` follows the device's locale and date settings. The same day
        // can therefore give different names on different devices.
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
        // The formatted current date is the single argument to the string resource, so the
        // resource must contain one placeholder for it.
        return context.getString(R.string.sc_created_at, dateFormat.format(new Date()));
    }
}
