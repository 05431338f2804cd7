/*
 * Shows the options for a project that is stuck in an error state: retry, send a crash report, or
 * unlock. setProject splits the project id into local and remote parts and fetches the last
 * recorded failure for the primary id. It then reveals the three option views built in
 * createOptions. Sending a report asks for confirmation first. It then waits on a background task
 * for the crash service's submission and shows the tracking ids or a failure message on the main
 * thread.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.view.View;

import de.brilaro.android.core.app2.service.ServiceAndroidCrashUI;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.core.concurrent.SettableFuture;

import java.util.List;
import java.util.concurrent.ExecutionException;

import std.Function;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.services.Services;

/**
 * Project details view for projects in the error state; it only swaps in its own options object.
 */
public class ViewProjectDetailsError extends ViewProjectDetails {
   public ViewProjectDetailsError(UIController controller, ServiceProjects serviceProjects, AbsAnalyticsCewe analytics) {
      super(controller, serviceProjects, analytics);
   }

   @Override
   protected IOptions createOptions() {
      return new ErrorOptions();
   }

   /**
    * State filled by setProject is read by every click handler, so setProject must run before any
    * option is used.
    */
   protected class ErrorOptions extends OptionsBase {
      private View mOptionRetry;
      private View mOptionSendReport;
      private View mOptionUnlock;
      private String mLocalProjectId;
      private String mRemoteProjectId;
      /**
       * This is null when the service has no recorded failure for the project. It is passed
       * unchanged to ViewProject.onRetry.
       */
      private Throwable mFailReason;

      @Override
      public void setProject(DTO dto) throws InterruptedException {

         Result<Id, DSErr> id = dto.get(DTId.class);
         id.assertOk();
         // For id segments [A, B] the remote id is A and the local id is B. A single segment [B]
         // leaves the remote id null.
         Id i = id.get();
         mLocalProjectId = i.getLastSegment();
         if (i.getSegmentCount() > 1) {
            mRemoteProjectId = i.getSegment(0);
         } else {
            mRemoteProjectId = null;
         }
         // The failure is looked up by the primary id, which is the remote id when present, so it
         // must run after both id parts are set.
         mFailReason = mServiceProjects.getLastFailure(getPrimaryProjectId()).asNullable();
         isLoaded();
         // The option views are shown in a posted runnable, so the UI changes go through the
         // view's message queue rather than the calling thread.
         post(() -> {
            mOptionRetry.setVisibility(View.VISIBLE);
            mOptionSendReport.setVisibility(View.VISIBLE);
            mOptionUnlock.setVisibility(View.VISIBLE);
            setTextLine1(getContext().getString(R.string.editor_contextmenu_error));
            setTextLine2(null);
         });
      }

      @Override
      protected void createOptions() {
         mOptionRetry = super.option(R.string.editor_contextmenu_error_retry, this::onClickRetry, null);
         mOptionSendReport = super.option(R.string.editor_contextmenu_error_send, this::onClickSendReport, null);
         mOptionUnlock = super.option(R.string.editor_contextmenu_error_unlock, this::onClickUnlock, null);
      }

      // the remote id wins over the local one when the project has both
      private String getPrimaryProjectId() {
         return mRemoteProjectId == null ? mLocalProjectId : mRemoteProjectId;
      }

      /**
       * Retry hands the captured failure reason to ViewProject.onRetry and closes this view; taps
       * are debounced over 500 ms.
       */
      private void onClickRetry(View view) {
         mDebounceLock.tryDebounced(500, () -> {
            ViewProject.onRetry(getContext(), mServiceProjects, getPrimaryProjectId(), mFailReason);
            parentCloseView();
         });
      }

      /**
       * Asks for confirmation first; nothing is submitted unless the user presses send in the
       * dialog.
       */
      private void onClickSendReport(View view) {
         mDebounceLock.tryDebounced(500, () -> {
            DialogBuilderMessage builder = Dlg.buildMessage(getContext());
            builder.setMessage(getContext().getResources().getString(R.string.online_projects_error_report_dialog_msg));
            builder.addButton(getContext().getString(R.string.libwdy1_CrashHandler_send_now), (dialog) -> {
               dialog.dismiss();

               Task<List<ServiceAndroidCrashUI.Submission>> task = submitSilently();

               // Runs on the main thread because it builds dialogs. For submissions with ids "a"
               // and "b", the success message receives "a, b".
               task.whenDone(Exec.inMain(), (Function<Result<std.None, std.concurrent.AsyncErr>, Result<List<ServiceAndroidCrashUI.Submission>, std.concurrent.AsyncErr>>) result -> {
                  if (result.isOk() && result.get() != null) {
                     List<ServiceAndroidCrashUI.Submission> submissions = result.get();
                     StringBuilder str = new StringBuilder();
                     for (int i = 0; i < submissions.size(); i++) {
                        if (i > 0) {
                           str.append(", ");
                        }
                        str.append(submissions.get(i).getId());
                     }
                     DialogBuilderMessage builder1 = Dlg.buildMessage(getContext());
                     builder1.setMessage(getContext().getResources().getString(R.string.libwdy1_CrashHandler_sendSuccesful_trackingNumber, str.toString()));
                     builder1.addButtonClose((dialog1) -> {
                        dialog1.dismiss();
                     }).create().show();
                  } else {
                     DialogBuilderMessage builder1 = Dlg.buildMessage(getContext());
                     builder1.setMessage(getContext().getString(de.brilaro.android.core.R.string.libwdy1_CrashHandler_sendUnsuccesful));
                     builder1.addButtonClose((dialog1) -> {
                        dialog1.dismiss();
                     }).create().show();
                  }
                  return Result.none();
               });
               Dlg.showTask(getContext(), Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, task);
            }).create().show();
         });
      }

      /**
       * Uses tryLocked rather than a time window. It forces the lock and then cancels work for the
       * primary id, in that order, before closing.
       */
      private void onClickUnlock(View view) {
         mDebounceLock.tryLocked(() -> {
            mServiceProjects.forceLock(getPrimaryProjectId());
            mServiceProjects.cancel(getPrimaryProjectId());
            parentCloseView();
         });
      }

      /**
       * Turns the callback-based crash submission into a Task. The background thread blocks on the
       * future until the submission's callback sets it.
       */
      private Task<List<ServiceAndroidCrashUI.Submission>> submitSilently() {
         return Task.create(Exec.inBackground(), () -> {
            SettableFuture<List<ServiceAndroidCrashUI.Submission>> future = SettableFuture.create();
            Services.runOnce(mController, ServiceAndroidCrashUI.class, u -> u
                  .submitSilently(Thread.currentThread(), new RuntimeException("Crashed to submit information on locked project"))
                  .whenDone(Exec.inBackground(), (f) -> {
                        // A failed submission sets null rather than an error, and
                        // onClickSendReport treats a null list as an unsuccessful send.
                        if (f.isOk()) {
                           future.set(f.get());
                        } else {
                           future.set(null);
                        }
                        return f;
                     }
                  )
            );
            try {
               // An interrupt or execution failure while waiting becomes a DSErr result instead of
               // propagating.
               return Result.ok(future.get());
            } catch (InterruptedException | ExecutionException e) {
               return Result.err(DSErr.auto(e));
            }
         });
      }
   }
}
