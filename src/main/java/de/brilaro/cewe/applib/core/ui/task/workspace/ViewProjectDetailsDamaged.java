/*
 * Shows the options for a project whose data is damaged: sending its project folders for a crash
 * report, rebuilding it into a new project, or deleting it. setProject reads the project's id into
 * a local and an optional remote part, keeps the DTO, and then reveals the three option views that
 * createOptions built. The repair path runs a Repair into a freshly created custom project on a
 * background task. It then looks that new project up in the workspace index and reports success
 * only if its health status is OK.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.view.View;

import com.brilaro.wiz.Repair;

import de.brilaro.android.core.app2.service.ServiceAndroidCrashUI;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ManagementTools;
import de.brilaro.projectmanager.meta.DTProjectHealthStatus;

import io.Files;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.slf4j.LoggerFactory;

import std.Function;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.Id;
import std.services.Services;

/**
 * Project details view used for projects in the damaged state; it only swaps in its own options
 * object.
 */
public class ViewProjectDetailsDamaged extends ViewProjectDetails {
   public ViewProjectDetailsDamaged(UIController controller, ServiceProjects serviceProjects, AbsAnalyticsCewe analytics) {
      super(controller, serviceProjects, analytics);
      // Uses an error icon as the preview's missing-image drawable, so the damaged project shows
      // an error symbol instead of a blank preview.
      mPreview.setImageMissingResource(R.drawable.ic_error_outline_black_48dp);
   }

   @Override
   protected IOptions createOptions() {
      return new ErrorOptions();
   }

   /**
    * Holds the id parts and the DTO from setProject, which the click handlers read later.
    * setProject must run before any option is clicked.
    */
   protected class ErrorOptions extends OptionsBase {
      private View mOptionSendReport;
      private View mOptionRepairProject;
      private View mOptionDelete;
      private String mLocalProjectId;
      private String mRemoteProjectId;
      /**
       * Kept so that repair and logDetails can look up the project's local file.
       */
      private DTO mDTO;


      @Override
      public void setProject(DTO dto) throws InterruptedException {
         mDTO = dto;
         // The id must resolve; assertOk stops here otherwise. For segments [A, B] the remote id
         // is A and the local id is B. A single segment [B] gives local B and no remote id.
         Result<Id, DSErr> id = dto.get(DTId.class);
         id.assertOk();
         Id i = id.get();
         mLocalProjectId = i.getLastSegment();
         if (i.getSegmentCount() > 1) {
            mRemoteProjectId = i.getSegment(0);
         } else {
            mRemoteProjectId = null;
         }
         isLoaded();
         // The option views are shown in a posted runnable, so the visibility and text changes go
         // through the view's message queue rather than the calling thread.
         post(() -> {
            mOptionSendReport.setVisibility(View.VISIBLE);
            mOptionRepairProject.setVisibility(View.VISIBLE);
            mOptionDelete.setVisibility(View.VISIBLE);
            setTextLine1(getContext().getString(R.string.pm_damaged_msg));
            setTextLine2(null);
         });
      }

      @Override
      protected void createOptions() {
         // Each option is bound to its click handler here; setProject later only makes these views
         // visible.
         mOptionSendReport = super.option(R.string.pm_damaged_upload, this::onClickSendProject, null);
         mOptionRepairProject = super.option(R.string.pm_damaged_repair, this::onClickRepair, null);
         mOptionDelete = super.option(R.string.editor_contextmenu_delete, this::onClickDelete, null);
      }

      // the remote id wins over the local one when the project has both
      private String getPrimaryProjectId() {
         return mRemoteProjectId == null ? mLocalProjectId : mRemoteProjectId;
      }

      /**
       * Taps pass through mDebounceLock with a 500 ms window. The crash-report service is
       * contacted only if zipping the project folders throws.
       */
      private void onClickSendProject(View view) {
         mDebounceLock.tryDebounced(500, () -> {
            LoggerFactory.getLogger(ViewProjectDetailsDamaged.class).warn("customer has a broken project and wants to submit it to the service:");
            logDetails();
            try {
               new ManagementTools(ViewProjectDetailsDamaged.this.getController()).prepareProjectDirsZipForCrashReport(mLocalProjectId);
            } catch (Exception e) {
               LoggerFactory.getLogger(ViewProjectDetailsDamaged.class).info("Caught an exception in ManaagementToolsFunction");

               // Submits a synthetic RuntimeException through the crash UI service so that a
               // report still reaches the service when preparing the zip failed.
               Services.runOnce(mController, ServiceAndroidCrashUI.class, ui -> ui
                     .submitSilently(Thread.currentThread(), new RuntimeException("Crashed to submit information on locked project"))
                     .whenDone(Exec.inBackground(), (f) -> {
                              LoggerFactory.getLogger(ViewProjectDetailsDamaged.class).info("This is within exception.when()");
                              return f;
                           }
                     )
               );
            }
         });
      }

      /**
       * Rebuilds the damaged project into a new project rather than changing it in place, then
       * tells the user whether the new copy is healthy.
       */
      private void onClickRepair(View view) {
         mDebounceLock.tryDebounced(500, () -> {
            LoggerFactory.getLogger(ViewProjectDetailsDamaged.class).warn("customer has a broken project and wants to repair it:");
            logDetails();
            // If the DTO has no local file, content is null and the tap only logs; no task or
            // dialog follows.
            File content = mDTO.get(DTLocalFile.class, null);

            //create temp, restore, delivert, if not damaged again

            String projectId = UUID.randomUUID().toString();

            if (content != null) {
               Task<Boolean> prepareExport = Task.create(Exec.inBackground(), () -> {
                  File tmpExport = null;
                  try {
                     // startCustomProject returns the folder that Repair writes into.
                     // stopCustomProject is reached only when the repair finished without an
                     // IOException.
                     tmpExport = mServiceProjects.getWorkspace().startCustomProject(projectId, true);

                     LoggerFactory.getLogger(getClass()).warn("restoring project into: {}", projectId);
                     Repair rep = new Repair(content, tmpExport);
                     rep.repair(com.brilaro.wiz.Options.OptionsBuilder.createDefaultV1().create(), Repair.RepairMode.FULL_HISTORY_REBUILD);
                     mServiceProjects.getWorkspace().stopCustomProject(projectId);
                     return Result.ok(true);
                  } catch (IOException e) {
                     e.printStackTrace();
                     // tmpExport is still null if startCustomProject itself threw, so deletion is
                     // attempted only for a folder that was actually created.
                     if (tmpExport != null) {
                        try {
                           Files.delete(tmpExport);
                        } catch (IOException ex) {
                           ex.printStackTrace();
                        }
                     }
                     return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e));
                  }
               });
               // The progress dialog cannot be cancelled, so the user waits until the background
               // repair finishes.
               Dlg.showTask(getContext(), Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, prepareExport);
               // The result is handled on the main thread because it shows dialogs and closes the
               // view.
               prepareExport.whenDone(Exec.inMain(), (Function<Result<Boolean, AsyncErr>, Result<Boolean, AsyncErr>>) result -> {
                  if (result.hasErr()) {
                     Dlg.showMessage(getContext(), R.string.editor_msg_project_not_repaired);
                  } else  {
                     Result<DataSource, DSErr> dataSourceDSErrResult = mServiceProjects.getWorkspace().getIndex();
                     // Looks up the new project in the workspace index by combining the index's id
                     // with the UUID. It stays null when the index lookup failed, and the && in
                     // the next check never touches it in that case.
                     Result<DTO, DSErr> dtoDSErrResult = dataSourceDSErrResult.isOk() ? DS.get(dataSourceDSErrResult.get(), Id.create(dataSourceDSErrResult.get().getId(), projectId)) : null;
                     if (dataSourceDSErrResult.isOk() && dtoDSErrResult.isOk()) {
                        DTO newDTO=dtoDSErrResult.get();
                        // A successful repair run is not enough: the message says repaired only if
                        // the new project's health status is OK.
                        if (newDTO.getAbstraction(DTProjectHealthStatus.class).isOk() && newDTO.getAbstraction(DTProjectHealthStatus.class).get().getValue() == DTProjectHealthStatus.ProjectHealthStatus.OK) {
                           Dlg.showMessage(getContext(), R.string.editor_msg_project_repaired);
                        }
                        else {
                           Dlg.showMessage(getContext(), R.string.editor_msg_project_not_repaired);
                        }
                     }
                     else {
                        Dlg.showMessage(getContext(), R.string.editor_msg_project_not_repaired);
                     }
                  }
                  // The view closes after every outcome, both when the repair succeeded and when
                  // it failed.
                  parentCloseView();
                  return result;
               });
            }
         });

      }

      /**
       * Writes both id parts, the last recorded failure for the primary id, and the file location
       * to the warn log so that they end up in reports.
       */
      private void logDetails() {
         LoggerFactory.getLogger(ViewProjectDetailsDamaged.class).warn("local project id: {}", mLocalProjectId);
         LoggerFactory.getLogger(ViewProjectDetailsDamaged.class).warn("remote project id: {}", mRemoteProjectId);
         LoggerFactory.getLogger(ViewProjectDetailsDamaged.class).warn("last failure: {}", mServiceProjects.getLastFailure(getPrimaryProjectId()));
         LoggerFactory.getLogger(ViewProjectDetailsDamaged.class).warn("location: {}", mDTO.get(DTLocalFile.class, null));
      }
   }
}
