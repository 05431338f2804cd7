/*
 * Wraps a SourceAlbums entry so the all-sources picker can show it. Title, icon, description and
 * online flag are read from the wrapped source once at construction and then returned from these
 * fields. Opening the source builds an album navigation view rooted at the media store data
 * source. Only ids belonging to that same data source are reported as openable.
 */
package de.brilaro.cewe.applib.core.states.photoselection.album

import android.content.Context
import android.view.View
import de.brilaro.android.fileselection.IFileSelection
import de.brilaro.android.sourcemanager.BaseSources.SourceAlbums
import de.brilaro.cewe.applib.core.states.photoselection.ds.INav_DSPhotoSelection
import de.brilaro.cewe.applib.core.ui.views.filepicker.AllSourcesAdapter
import de.brilaro.view_navigation.INavigation
import std.datasource.abstractions.dao.Id

class AlbumsSource(private val source: SourceAlbums) : AllSourcesAdapter.ICustomSource {
    private val titleStringId: Int = source.getResIdName();
    private val previewIconId: Int = source.getResIdIcon();
    private val descriptionStringId: Int = source.getResIdDescription();
    private val isOnlineSource: Boolean = source.isOnlineSource();

    override fun getTitleStringId(): Int {
        return titleStringId
    }

    override fun getPreviewIconId(): Int {
        return previewIconId
    }

    override fun colorIcon(): Boolean {
        return false
    }

    override fun getDescriptionStringId(): Int {
        return descriptionStringId
    }

    /**
     * No preview is offered, and the Nothing? return type permits only null.
     */
    override fun getPreview(context: Context): Nothing? {
        return null
    }

    override fun getView(context: Context): View {
        // The view is created anew on each call, and the root id is set on it before it is
        // returned.
        val aps: INav_DSPhotoSelection = INav_AlbumPhotoSelection(context)
        // root of the media store data source
        val root = Id.create("mediastore");
        aps.setParent(root);
        return aps
    }

    override fun isOnlineSource(): Boolean {
        return isOnlineSource
    }

    override fun canOpen(id: Id): Boolean {
        // Must match the data source id used as the root in getView. With the literal first, a
        // null dataSourceId gives false instead of throwing.
        return "mediastore".equals(id.dataSourceId)
    }

    override fun startAlternativeSelection(context: Context, selection: IFileSelection, frame: INavigation) {
    }

}
