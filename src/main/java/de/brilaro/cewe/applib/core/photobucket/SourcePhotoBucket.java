/*
 * Registers the photo bucket as a source with a label, icon and description, backed by a
 * DataSourcePhotoBucket. Logging in fans out to the sources that own the bucket's entries. The
 * source is shown only when a non-empty bucket exists, and it reports itself as local with no
 * metadata API.
 */
package de.brilaro.cewe.applib.core.photobucket;

import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.filepicker.PhotoBucket;

import java.util.List;

import std.None;
import std.Result;
import std.concurrent.AsyncErr;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * Implementation of a {@link ISourceManager.ISource} to provide the {@link PhotoBucket}
 */
public class SourcePhotoBucket extends BaseSource<DataSourcePhotoBucket> {
    public static final String ID = "SourcePhotoBucket";


    public SourcePhotoBucket() {
        // The data-source id passed here is DataSourcePhotoBucket.ID, which differs from the id
        // getId returns. Login matching below compares data-source ids.
        super(DataSourcePhotoBucket.ID, R.string.vfs_photobucket, R.drawable.ico_bookmark,R.string.vfs_photobucket_description);
    }

    @Override
    protected DataSourcePhotoBucket createDataSource() {
        return new DataSourcePhotoBucket();
    }

    @Override
    protected Result<std.None, DSErr> loginInternal(ContextProvider contextProvider) {
        // look for Sources in this bucket and login them if necessary
        // no need to use an transaction
        PhotoBucket bucket = getDataSource().getBucket();
        if (bucket != null) {
            Result<Boolean, DSErr> result = bucket.exists();
            // An error while checking existence is returned as the login error.
            if (!result.isOk())
                return Result.err(result.getErr());
            if (!result.get()) // we will not login because there is no photobucket
                return Result.ok(None.NIL);
            List<Id> idList = bucket.getIdList();
            List<ISourceManager.ISource> sources = SourceManager.get().getSources();
            // Every id is matched against every registered source by data-source id, and each
            // match is logged in and awaited before the loop moves on. A source that owns three
            // ids therefore gets three login calls. The first failed login ends the loop and is
            // returned as a DSErr.
            for(Id id : idList){
                // find the source of this id
                for(ISourceManager.ISource source : sources){
                    if(source.getDataSource().getId().equals(id.getDataSourceId())){
                        // the file belongs to this ds, login
                        Result<None, AsyncErr> loginResult = source.login(contextProvider).await();
                        if(loginResult.hasErr())
                            return Result.err(DSErr.auto(loginResult.asException()));
                    }
                }
            }
        }
        return Result.ok(None.NIL);
    }

    @Override
    public boolean isVisible() {

        PhotoBucket bucket = getDataSource().getBucket();
        if (bucket != null) {
            Result<Boolean, DSErr> result = bucket.exists();
            // Visible only when a bucket is attached, exists reports true without error, and the
            // bucket holds at least one id.
            if (result.isOk() && result.get() && bucket.getIdList().isEmpty() == false)
                return true;
        }
        return false;

    }

    @Override
    public boolean hasMetaDataAPI() {
        return false;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public boolean isOnlineSource() {
        return false;
    }

    @Override
    public int getPreferredLocation() {
        return 1;
    }
}
