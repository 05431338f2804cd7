/*
 * Keeps, under the app's project folder, the data needed to move image ids used in projects from
 * Picasa to Google Photos. The data consists of a mapper built on a gpMigration directory, a state
 * marker file and a binary file of required image ids. The constructor creates the directory and
 * initialises the mapper. preparePicasa and prepareGooglePhotos each fill one of the mapper's path
 * sets at most once, under a shared lock. The query methods compare a collection of ids with what
 * the mapper holds. Per-project work goes through migrators looked up by project class in
 * MigratorRegistry.
 */
package de.brilaro.cewe.applib.core.utils.googlePhotosMigration;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.project.DTPicasaUrisMigrated;
import de.brilaro.googlephotosmigration.PicasaPath;
import de.brilaro.googlephotosmigration.PicasaToGooglePhotosMapper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

import std.datasource.DS;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * Handles Migration of ids used in images configured in projects
 */
public class GooglePhotosMigration
{
    /**
     * Callers in GooglePhotosMigrationUI pass an empty usedImages list to needsMigration and read
     * image ids from it afterwards.
     */
    public interface ProjectMigrator
    {
        boolean needsMigration(CWProject project, List<Id> usedImages);

        void migrateProject(PicasaToGooglePhotosMapper mapper, CWProject project) throws Exception;
    }

    static{
        // Registration runs when this class is initialised, so lookups made through this class's
        // static methods already find the PPM migrator.
        MigratorRegistry.migratorRegistry().addMigrator(CWProjectPPM.class, new PPMMigrator());
    }

    /**
     * Serialises the gathering of Picasa and Google Photos paths across all instances.
     */
    private static Object MigrationPathLock = new Object();
    /**
     * Serialises directory creation and the construction of the mapper and marker, because every
     * instance works on the same gpMigration directory.
     */
    private static Object MigrationPathCreationLock = new Object();
    /**
     * Guards the usedIds file. It is reentrant and is exposed through public lock and unlock
     * methods, so a caller can hold it across a load and a later save.
     */
    private static ReentrantLock requiredPicasaIdsLock = new ReentrantLock();
    protected PicasaToGooglePhotosMapper mapper;
    protected File usedIdsFile;
    protected MigrationStateMarker marker;
    protected Context context;
    protected DataSourcePool pool;
    /**
     * When false, needsGooglePhotosStuff always returns false for this instance, whatever the
     * mapper holds.
     */
    protected boolean needGooglePhotos;

    public GooglePhotosMigration(Context context, DataSourcePool pool, boolean needGooglePhotos) throws InterruptedException
    {
        this.context = context;
        this.pool = pool;
        this.needGooglePhotos = needGooglePhotos;
        synchronized (MigrationPathCreationLock) {
            File dir = getMigrationDir(context);
            dir.mkdirs();
            mapper = new PicasaToGooglePhotosMapper(dir, pool);
            marker = new MigrationStateMarker(new File(dir, "migrationState"));
            //all used Picasa Ids saved here
            this.usedIdsFile = new File(dir, "usedIds");
        }
        // Initialisation runs outside the creation lock and can only start once the directory
        // exists.
        mapper.init();
    }

    public Context getContext()
    {
        return context;
    }

    protected static File getMigrationDir(Context context) throws InterruptedException
    {
        File projectFolder = AbsApplicationCewe.getMConfiguration(context).getPhotoworldConfiguration().getProjectFolder();
        return new File(projectFolder, "gpMigration");

    }


    public boolean needsGooglePhotosStuff()
    {
        // True only when the flag is set and Picasa paths have been gathered but Google Photos
        // paths have not.
        return needGooglePhotos && (mapper.hasPicasaPaths() && !mapper.hasGooglePhotosPaths());
    }

    public boolean needsPicasaStuff()
    {
        // Always false, so every check that combines it with needsGooglePhotosStuff depends only
        // on the Google Photos side.
        return false;
    }

    public static void lockRequiredPicasaIds() throws InterruptedException
    {
            // Waiting for the lock can be interrupted, which surfaces as InterruptedException.
            requiredPicasaIdsLock.lockInterruptibly();
    }

    public static void unlockRequiredPicasaIds()
    {
        requiredPicasaIdsLock.unlock();
    }

    public void saveRequiredPicasaFiles(List<Id> requiredImages) throws IOException, InterruptedException
    {
        lockRequiredPicasaIds();
        try {
            // The TreeSet sorts the ids and drops duplicates. For example, ids a, b, a are written
            // as a count of 2 followed by the two strings in the set's order.
            TreeSet<Id> imgs = new TreeSet<Id>(requiredImages);
            // Each save overwrites the whole file with a count followed by one writeUTF string per
            // id.
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(usedIdsFile))) {
                out.writeInt(imgs.size());
                for (Id id : imgs) {
                    out.writeUTF(id.toString());
                }
            }
        } finally {
            unlockRequiredPicasaIds();
        }
    }

    public Set<Id> loadRequiredPicasaFiles() throws IOException, InterruptedException
    {
        lockRequiredPicasaIds();
        Set<Id> imgs = null;
        // The lock is taken before this try block, so the finally clause unlocks it on every path,
        // including a missing file.
        try (DataInputStream in = new DataInputStream(new FileInputStream(usedIdsFile))) {
            imgs = new TreeSet<Id>();
            int cnt = in.readInt();
            for (int i = 0; i < cnt; i++) {
                imgs.add(Id.parse(in.readUTF()).get());
            }
        } catch (FileNotFoundException e) {
            // A missing file yields null, meaning nothing was ever saved, as distinct from an
            // empty saved set.
            return null;
        } catch (Throwable t) {
            // Any other failure, including an id string that does not parse, is wrapped in
            // IOException.
            throw new IOException(t);
        } finally {
            unlockRequiredPicasaIds();
        }
        return imgs;
    }

    /**
     * Creates the Mapping Entry for Picasa Images
     */
    public void preparePicasa(List<Id> requiredImages) throws Exception
    {
        synchronized (MigrationPathLock) {
            // Returning early under the lock means concurrent callers gather Picasa paths only
            // once.
            if (mapper.hasPicasaPaths()) {
                return;
            }
            mapper.gatherPicasaPaths(requiredImages);
        }
    }

    /**
     * Creates the Mapping Entry for Google Photos Images
     */
    public void prepareGooglePhotos() throws Exception
    {
        synchronized (MigrationPathLock) {
            if (mapper.hasGooglePhotosPaths()) {
                return;
            }
            mapper.gatherGooglePhotosPaths();
        }
    }

    /**
     * Returns the number of missing Picasa Metadata
     */
    public int getMissingMetadataCount() throws IOException, InterruptedException
    {
        return getMissingMetadataCount(loadRequiredPicasaFiles());
    }
    /**
     * Returns the number of missing Picasa Metadata
     */
    public int getMissingMetadataCount(Collection<Id> loadRequiredPicasaFiles) throws IOException, InterruptedException
    {
        // A null collection, as returned by loadRequiredPicasaFiles for a missing file, counts as
        // nothing missing.
        if (loadRequiredPicasaFiles == null) {
            return 0;
        }
        int cnt = 0;
        for (Id id : loadRequiredPicasaFiles) {
            if (mapper.getPicasaPath(id) == null) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * Returns missing Picasa Metadata
     */
    public Set<Id> getMissingMetadata(Collection<Id> loadRequiredPicasaFiles) throws IOException, InterruptedException
    {
        TreeSet<Id> r = new TreeSet<>();
        if (loadRequiredPicasaFiles == null) {
            return r;
        }
        for (Id id : loadRequiredPicasaFiles) {
            if (mapper.getPicasaPath(id) == null) {
                r.add(id);
            }
        }
        return r;
    }

    /**
     * Returns all Images with no google photos path
     */
    public Set<Id> getNonMappableImages(Collection<Id> loadRequiredPicasaFiles) throws IOException, InterruptedException
    {
        TreeSet<Id> r = new TreeSet<>();
        if (loadRequiredPicasaFiles == null) {
            return r;
        }
        for (Id id : loadRequiredPicasaFiles) {
            // An id is non-mappable either when it has no Picasa path or when its path has no
            // Google Photos id. Every id counted by getMissingMetadataCount is therefore also in
            // this set.
            PicasaPath path = mapper.getPicasaPath(id);
            if (path != null) {
                if (path.getGooglePhotosId() == null) {
                    r.add(id);
                }
            } else {
                r.add(id);
            }
        }
        return r;
    }

    public PicasaToGooglePhotosMapper getMapper()
    {
        return mapper;
    }

    public boolean canMigrate()
    {
        return mapper.canMap();
    }

    public boolean migrationNotNeeded()
    {
        return marker.migrationNotNeeded();
    }

    public void setMigrationNotNeeded(boolean setMigrationNotNeeded)
    {
        marker.setMigrationNotNeeded(setMigrationNotNeeded);
    }

    public DataSourcePool getPool()
    {
        return pool;
    }

    public static boolean canMigrateProjectType(Class<? extends CWProject> type)
    {
        return MigratorRegistry.migratorRegistry().getMigrator(type) != null;
    }

    public static boolean projectNeedsMigration(CWProject project, List<Id> usedImages)
    {
        ProjectMigrator migrator = MigratorRegistry.migratorRegistry().getMigrator(project.getClass());
        if (migrator == null) {
            // A project type with no registered migrator is reported as needing migration.
            // migrateProject, by contrast, does nothing for such a type.
            return true;
        }
        return migrator.needsMigration(project, usedImages);
    }

    public void migrateProject(CWProject project) throws Exception
    {
        ProjectMigrator migrator = MigratorRegistry.migratorRegistry().getMigrator(project.getClass());
        if (migrator == null) {
            return;
        }
        migrator.migrateProject(mapper, project);
        // The migrated marker is written only after migrateProject returns normally. If the
        // migrator throws, the project stays unmarked.
        DS.executeTransaction(project.getData(), DataSource.IsolationLevel.Best, txn -> DTPicasaUrisMigrated.write(txn, new DTPicasaUrisMigrated()));
    }

    public static boolean allDataPresent(Context context) throws InterruptedException
    {
        // Builds a full instance with needGooglePhotos set to true, which creates the directory
        // and initialises a mapper just to read the two path states.
        GooglePhotosMigration migration = new GooglePhotosMigration(context, AbsApplicationCewe.getDatasourcePool(context), true);
        return !migration.needsGooglePhotosStuff() && !migration.needsPicasaStuff();
    }

    public boolean getCartWasCleared()
    {
        return marker.getCartWasCleared();
    }

    public void setCartWasCleared(boolean b)
    {
        marker.setCartWasCleared(b);
    }
}
