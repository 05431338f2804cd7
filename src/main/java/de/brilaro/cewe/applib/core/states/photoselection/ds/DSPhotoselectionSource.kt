package de.brilaro.cewe.applib.core.states.photoselection.ds

import android.content.Context
import android.view.View
import de.brilaro.android.fileselection.IFileSelection
import de.brilaro.android.sourcemanager.ISourceManager
import de.brilaro.cewe.applib.core.ui.views.filepicker.AllSourcesAdapter
import de.brilaro.view_navigation.INavigation
import std.datasource.abstractions.dao.Id

/**
 * A photo source of the photo selection: named and shown with the source's own texts and icon,
 * browsed from the source's root directory in the navigation view the subclass creates.
 */
open class DSPhotoselectionSource(
    protected val source: ISourceManager.ISource,
    private val createNavigation: (Context) -> View
) : AllSourcesAdapter.ICustomSource {

    override fun getTitleStringId(): Int = source.resIdName

    override fun getDescriptionStringId(): Int = source.resIdDescription

    override fun getPreviewIconId(): Int = source.resIdIcon

    override fun colorIcon(): Boolean = !source.isIconForbiddenToBeColored

    /** The list item is built from the texts and icon. */
    override fun getPreview(context: Context): View? = null

    override fun isOnlineSource(): Boolean = source.isOnlineSource

    /** Ids of the source's own data source. */
    override fun canOpen(id: Id): Boolean = id.dataSourceId == source.dataSource?.id

    override fun getView(context: Context): View {
        val view = createNavigation(context)
        if (view is INav_DSPhotoSelection) {
            view.setParent(source.rootDirectory)
        }
        return view
    }

    override fun startAlternativeSelection(context: Context, selection: IFileSelection, frame: INavigation) {
    }
}
