package de.brilaro.cewe.applib.core.states.photoselection

import de.brilaro.android.sourcemanager.ISourceManager
import de.brilaro.android.sourcemanager.SourceManager
import std.datasource.abstractions.dao.Id

/**
 * Holds fixed Ids and settings that the listing adapter uses to decide on skipping folders, using
 * the DTO cache and select-all.
 */
object DSListRecyclerViewAdapterConstants
{
    private val googlePhotosAutoBackup: Id? = Id.parse("{\"p\":[\"%%auto-backup%%\"],\"f\":\"\",\"i\":\"google\"}").asNullable()
    fun googlePhotosAutoBackup(): Id?
    {
        return googlePhotosAutoBackup
    }

    fun cameraFolder(): Id?
    {
        // Looked up on every call, and null when no source with id SourceCameraRoll is registered.
        return (SourceManager.get().getSourceBySourceId("SourceCameraRoll").asNullable() as ISourceManager.ISource?)?.rootDirectory
    }

    // Built from googlePhotosAutoBackup with nulls removed, so the set is empty if that Id did not
    // parse.
    private val skipFolderQueery: HashSet<Id> = hashSetOf(googlePhotosAutoBackup()).filterNotNull().toHashSet()
    fun skipFolderQuery(): Set<Id> = skipFolderQueery

    val cacheIds: HashSet<String> = hashSetOf("mediastore", "local-fs")
    // For example, a parent Id whose data source id is "local-fs" returns true, while any id
    // outside cacheIds returns false.
    fun useDTOCache(parent: Id): Boolean
    {
        val dataSourceId = parent.dataSourceId
        return cacheIds.contains(dataSourceId)
    }

    val selectAllLimit = 1000
}
