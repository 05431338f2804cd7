/*
 * Provides static helpers for the book module. showUserDialogOnPush allows a one-time prompt,
 * checking a marker file and a per-country list. prePhotobookUpload runs this check only for
 * photobook projects when the configuration flag is on. It then shows a two-button dialog on the
 * main thread with the buttons in random order, waits for the answer, records it as an analytics
 * event and writes the marker file so the prompt does not appear again. setup wires the management
 * console.
 */
package de.brilaro.cewe.applib_book;

import android.content.Context;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.actions.ProjectAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.applib_book.utils.UtilPhotobook;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.concurrent.ConditionalBoolean;
import de.brilaro.projectmanager.meta.DTProjectType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.LoggerFactory;

import std.Callable;

public class applib_book {
   /**
    * The file lives in the app's files directory; if it exists, the prompt has already been
    * answered.
    */
   public static final String mcfPushDialogFile = "mcf_push_dialog_shown.cw";

   /**
    * A configured list of [de, at] with locale country "DE" gives "de" after lowercasing and
    * returns true; an empty list allows every country, but only when the marker file is absent.
    */
   protected static boolean showUserDialogOnPush(Context context) throws InterruptedException {
      File markerFile = new File(context.getFilesDir(), mcfPushDialogFile);
      if (markerFile.exists()) {
         return false;
      }

      String[] showHPSPromotionLocales = context.getResources().getStringArray(R.array.showUserDialogOnPushLocales);
      if (showHPSPromotionLocales.length == 0) {
         return true;
      }

      String currentLocaleCountry = AbsApplicationCewe.getCeweResourcesInMain(context).getLocale().getCountry().toLowerCase();
      return Arrays.contains(showHPSPromotionLocales, currentLocaleCountry);
   }

   protected static void prePhotobookUpload(Context context, String projectId) throws InterruptedException {
      CWMConfiguration config = AbsApplicationCewe.getInstance(context).getCEWEModuleManager().getModule(CWMConfiguration.class);
      boolean ppm2MCFExportEnabled = config.getPhotoworldConfiguration().isPPM2MCFExportEnabled();
      AbsAnalyticsCewe analytics = AbsApplicationCewe.getInstance(context).getCEWEModuleManager().getModule(CWMAnalytics.class).getAnalytics();

      String projectType = UtilProject.getProjectMetaData(context, projectId).get(DTProjectType.class, "");
      // Because of short-circuiting, the marker file and locale checks run only when the export
      // flag is on.
      boolean showUserDialogOnPush = ppm2MCFExportEnabled && showUserDialogOnPush(context);
      if (showUserDialogOnPush && CWWorkspace.PhotoworldProjectType.PHOTOBOOK.equals(CWWorkspace.PhotoworldProjectType.fromId(projectType))) {

         // The button callbacks on the main thread set this value, and this thread reads the
         // choice at condition.get() after the dialog is posted.
         ConditionalBoolean condition = new ConditionalBoolean();
         // Holds the dialog created on the main thread, so the interrupt path below can dismiss
         // it.
         AtomicReference<Dialog> dialog = new AtomicReference<>();
         main.run(() -> {
            DialogBuilderMessage builder = Dlg.buildMessage(context).setMessage(de.brilaro.cewe.applib.book.R.string.online_projects_hps_promotion);
            List<Callable<Void>> buttonAdderList = new ArrayList<>();
            buttonAdderList.add(() -> {
               builder.addButton(de.brilaro.cewe.applib.book.R.string.online_projects_hps_promotion_yes, dlg -> {
                  condition.set(true);
                  dlg.dismiss();
               });
               return null;
            });
            buttonAdderList.add(() -> {
               builder.addButton(de.brilaro.cewe.applib.book.R.string.online_projects_hps_promotion_no, dlg -> {
                  condition.set(false);
                  dlg.dismiss();
               });
               return null;
            });

            // Randomizes the order of the yes and no buttons each time the dialog is built.
            Collections.shuffle(buttonAdderList);
            for (Callable<Void> c : buttonAdderList) {
               c.call();
            }

            // Because the dialog cannot be canceled, it closes only through one of the two
            // buttons, and each of them sets the condition.
            dialog.set(builder.setCancelable(false).create().show());
         });

         try {
            boolean hpsAdditional = condition.get();
            if (hpsAdditional) {
               analytics.eventProject(ProjectAction.UPLOAD_HPS_ADDITIONAL);
            } else {
               analytics.eventProject(ProjectAction.UPLOAD_MPS_ONLY);
            }
         } catch (InterruptedException e) {
            Dialog d = dialog.get();
            if (d != null) {
               d.dismiss();
            }
            throw e;
         }

         // The marker file is written only after an answer; a failure to create it is only logged,
         // so the prompt may show again on the next upload.
         File markerFile = new File(context.getFilesDir(), mcfPushDialogFile);
         if (!markerFile.exists()) {
            try {
               markerFile.createNewFile();
            } catch (IOException e) {
               LoggerFactory.getLogger(applib_book.class).error("Could not create push-marker file!", e);
            }
         }
      }
   }

   public static void setup() {
      UtilPhotobook.setupManagementConsole();
   }
}
