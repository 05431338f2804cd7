/*
 * Drives the migration from the app side. It checks whether the user must log in to the Google
 * Photos source, opens that login, gathers Google Photos paths and, for a single project, decides
 * whether to migrate at once or ask the user. migrate finds the project's migrator and collects
 * the images it uses. It then counts those lacking metadata or a Google Photos id and either
 * migrates directly or shows a dialog. Depending on the answer, it starts GooglePhotosCollector
 * and aborts with InterruptedException, or migrates anyway. doBackgroundPreparation clears the
 * cart once, then scans for projects with Picasa ids and runs prepareGooglePhotosMigration.
 */
package de.brilaro.cewe.applib.core.utils.googlePhotosMigration;

import android.content.Context;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.DTPicasaUrisMigrated;
import de.brilaro.core.concurrent.ConditionalBoolean;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.log.Log;
import de.brilaro.dsError.UtilDSError;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import std.Result;
import std.concurrent.AsyncErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;

public class GooglePhotosMigrationUI
{
    /**
     * Serves both as the running flag and as the monitor that prepareGooglePhotosMigration waits
     * on and notifies, keeping that method to one run at a time.
     */
    static AtomicBoolean sMigrationRunning = new AtomicBoolean();

    /**
     * Checks if a user needs to be logged in to a source
     */
    static boolean needLogins(Context context, GooglePhotosMigration migration) throws Exception
    {
        if (!migration.needsPicasaStuff() && !migration.needsGooglePhotosStuff()) {
            return false;
        }
        if (migration.needsGooglePhotosStuff()) {
            // Queries the Google Photos source and blocks until it answers. An error becomes an
            // exception, and an answer of false means a login is still required.
            final Result<Boolean, AsyncErr> gpOne = SourceManager.get().guessSourceByDataSourceId("googlephotos").get().isOnline(UIController.getInstance(context), true).await();
            if (gpOne.hasErr()) {
                throw new Exception(gpOne.getErr().asException());
            }
            if (!gpOne.get()) {
                //user needs to login first
                return true;
            }
        }

        return false;
    }

    /**
     * Opens SourceLogin if needed
     */
    protected static void doLogins(Context context, GooglePhotosMigration migration) throws Exception
    {
        // Returns without any source access when no Google Photos data is needed, for example when
        // the instance was built with needGooglePhotos false.
        if (!migration.needsGooglePhotosStuff()) {
            return;
        }
        final Result<Boolean, AsyncErr> gpOnline;
        boolean gpLogin = false;
        //login into google if needed
        if (migration.needsGooglePhotosStuff()) {
            gpOnline = SourceManager.get().guessSourceByDataSourceId("googlephotos").get().isOnline(UIController.getInstance(context), true).await();
            if (gpOnline.hasErr()) {
                throw new Exception(gpOnline.getErr().asException());
            }
            // A login is opened only when the source did not report itself online.
            gpLogin = !gpOnline.get();
        }
        if (gpLogin) {
            final Result<?, AsyncErr> gpLgIn = SourceManager.get().guessSourceByDataSourceId("googlephotos").get().login(UIController.getInstance(context)).await();
            if (gpLgIn.hasErr()) {
                // An Interrupted error is turned into InterruptedException, so callers can tell it
                // apart from the other errors, which are wrapped in Exception.
                if (gpLgIn.getErr().getType().equals(AsyncErr.AsyncErrType.Interrupted)) {
                    throw new InterruptedException();
                } else {
                    throw new Exception(gpLgIn.getErr().asException());
                }
            }
        }
    }

    /**
     * Creates a Migration Path for all Images configured in projects
     * <p>
     * the Returned Path may be an new one and should be used for future operations
     */
    public static GooglePhotosMigration prepareGooglePhotosMigration(GooglePhotosMigration migration, final Context context) throws Exception
    {
        // When the marker says no migration is needed, the given instance is returned untouched,
        // without logins or locking.
        if (migration.migrationNotNeeded()) {
            return migration;
        }
        synchronized (sMigrationRunning) {
            if (sMigrationRunning.get()) {
                // The loop re-checks the flag after each wakeup, so a spurious or early notify
                // does not let two runs proceed together.
                do {
                    sMigrationRunning.wait();
                } while (sMigrationRunning.get());
                //create a migration again after a running operation, because we may need later operations, escpecially if the previous
                //still running operation had errors
                migration = new GooglePhotosMigration(migration.getContext(), migration.getPool(), true);
            }
            sMigrationRunning.set(true);
        }
        try {
            doLogins(context, migration);

            // At most one job is added, and only when Google Photos paths are still needed.
            // Otherwise an empty list is passed on.
            ArrayList<Forked.Job> jobs = new ArrayList<>();
            if (migration.needsGooglePhotosStuff()) {
                final GooglePhotosMigration mm = migration;
                jobs.add(() -> {
                    try {
                        UtilDSError.handleErrors(context, false, () ->
                        {
                            mm.getMapper().gatherGooglePhotosPaths();
                        });
                    } catch (Exception e) {
                        // Any exception from gathering leaves the job wrapped in RuntimeException
                        // and reaches the catch block below.
                        throw new RuntimeException(e);
                    }
                });
            }

            try {
                Forked.forked(jobs, 1);
            } catch (Throwable e) {
                // Interrupt.rethrow gets the first chance to throw e again. Anything it lets
                // through is wrapped in Exception.
                Interrupt.rethrow(e);
                throw new Exception(e);
            }
        } finally {
            // The flag is cleared and all waiters are woken on success and on failure alike, so
            // threads blocked above are never stranded.
            synchronized (sMigrationRunning) {
                sMigrationRunning.set(false);
                sMigrationRunning.notifyAll();
            }
        }
        return migration;
    }

    protected static boolean getUserPermissionToWait(Context context, boolean updatedOnline, int num) throws InterruptedException
    {
        ConditionalBoolean condition = new ConditionalBoolean();
        final Thread this_thread = Thread.currentThread();
        synchronized (condition) {
            // The missing-images dialog is shown only when online data is current and at least one
            // image is affected. Its open button yields false, and its cancel button interrupts
            // the calling thread.
            if (updatedOnline && num>0) {
                main.runNow(() -> Dlg.buildMessage(context)
                        .setMessage(context.getResources().getString(R.string.gp_migration_missing_images, num))
                        .addButton(R.string.gp_migration_missing_images_open, dialog_ -> {
                            condition.set(false);
                            dialog_.dismiss();
                        })
                        .addButton(R.string.gp_migration_missing_images_cancel, dialog_ -> {
                            synchronized (condition) {
                                this_thread.interrupt();
                            }
                            dialog_.dismiss();
                        })
                        .setOnDismissListener((dlg, result) -> {
                            if (!condition.isSet()) {
                                synchronized (condition) {
                                    this_thread.interrupt();
                                }
                            }
                        })
                        .create().show());
            } else {
                // In the other dialog, update yields true and remove yields false. Dismissing
                // without a choice interrupts the calling thread.
                main.runNow(() -> Dlg.buildMessage(context)
                        .setMessage(context.getResources().getString(R.string.gp_migration_opening_will_wait, num))
                        .addButton(R.string.gp_migration_opening_will_wait_update, dialog_ -> {
                            condition.set(true);
                            dialog_.dismiss();
                        })
                        .addButton(R.string.gp_migration_opening_will_wait_remove, dialog_ -> {
                            condition.set(false);
                            dialog_.dismiss();
                        })
                        .setOnDismissListener((dialog_, result) -> {
                            if (!condition.isSet()) {
                                this_thread.interrupt();
                            }
                        })
                        .create().show());
            }
            // The answer is whatever a button set, so true means the caller should wait for data
            // and false means it should migrate now.
            return condition.get();
        }
    }

    /**
     * Migrates the given project.
     * <p>
     * If a project needs a login, and there is no connection to resolve missing images, a UI is shown to the user to ask to wait
     */
    public static void migrate(final Context context, CWProject project) throws Exception
    {
        ArrayList<Id> used = new ArrayList<>();
        final GooglePhotosMigration.ProjectMigrator migrator = MigratorRegistry.migratorRegistry().getMigrator(project.getClass());
        if (migrator == null) {
            return;
        }
        // A project that needs no migration is still marked as migrated. A failure to write that
        // mark is only logged.
        if (!migrator.needsMigration(project, used)) {
            //still mark Migration as done;
            project.getData().execute(DataSource.IsolationLevel.None, txn -> DTPicasaUrisMigrated.write(txn, new DTPicasaUrisMigrated())).logErr();
            return;
        }

        GooglePhotosMigration migration = new GooglePhotosMigration(context, AbsApplicationCewe.getDatasourcePool(context), true);

        int missing = migration.getMissingMetadataCount(used);


        //check if users needs to wait
        boolean updatedOnline = !migration.needsGooglePhotosStuff();
        //check if all images have assigned google photos path
        final Set<Id> nonmappable = migration.getNonMappableImages(used);
        //wait, so everything is resolved
        boolean wait = missing != 0 || !updatedOnline || nonmappable.size() != 0;

        if (!wait) {
            migration.migrateProject(project);
            return;
        }

        //ask user to finish migration
        boolean canWait = getUserPermissionToWait(context, updatedOnline || nonmappable.size() == missing, nonmappable.size());
        if (canWait) {
            if (!migration.getMapper().hasGooglePhotosPaths()) {
                // The collector is started without waiting for the collection to finish. Its call
                // returns once the login step ends if it started a thread.
                GooglePhotosCollector.collectGooglePhotosData(context, migration, false);
            }
            // Throwing here aborts the caller's project opening after the background collection
            // has been started.
            throw new InterruptedException();
        }
        //transaction to set migrated on project
        migration.migrateProject(project);
    }

    public static void doBackgroundPreparation(Context context) throws InterruptedException
    {
        // This instance uses needGooglePhotos false, so its own needsGooglePhotosStuff is always
        // false.
        final GooglePhotosMigration migration = new GooglePhotosMigration(context, AbsApplicationCewe.getDatasourcePool(context), false);
        //clean up Cart (forces new metadata)
        if (!migration.getCartWasCleared()) {
            CWMCart cart = AbsApplicationCewe.getInstance(context).getCEWEModuleManager().getModule(CWMCart.class);
            cart.clear();
            cart.commit();
            // The flag is set only after clear and commit succeed, so a failure there causes the
            // cart to be cleared again on the next call.
            migration.setCartWasCleared(true);
        }
        //first stop if everything is present
        if (GooglePhotosMigration.allDataPresent(context)) {
            return;
        }
        //do nothing if there are no projects
        try {
            //only migrate if we can migrate at least a single project type
            if (!UtilWorkspaceMigration.scanForProjectsWithPicasaIds(AbsApplicationCewe.getWorkspace(context), true, null)) {
                return;
            }
            if (needLogins(context, migration)) {
                WaitingDialog waitingDialog = new WaitingDialog(context, false, null);
                try {
                    final SimpleCondition dialogIsOpen = new SimpleCondition();
                    main.runNow(() -> Dlg.buildMessage(context)
                            .setMessage((R.string.gp_migration_prepare_user))
                            .addButtonOk(dialog_ -> dialog_.dismiss())
                            .setOnDismissListener((dialog_, result_) -> {
                                dialogIsOpen.signal();
                            })
                            .create().show());
                    // Blocks until the informational dialog is dismissed, so the login screen
                    // opens only after the user has closed it. The waiting dialog is released in
                    // the finally block either way.
                    dialogIsOpen.await();
                    doLogins(context, migration);
                } finally {

                    waitingDialog.release();
                }

            }


            prepareGooglePhotosMigration(new GooglePhotosMigration(context, AbsApplicationCewe.getDatasourcePool(context), false), context);
        } catch (Exception e) {
            // Interrupts get a chance to propagate through Interrupt.rethrow. Other errors are
            // only logged, so background preparation never fails its caller for them.
            Interrupt.rethrow(e);
            Log.e(GooglePhotosMigrationUI.class, e);
        }
    }

}
