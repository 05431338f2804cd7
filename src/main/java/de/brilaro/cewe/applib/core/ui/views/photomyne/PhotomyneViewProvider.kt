/*
 * Supplies a custom file-picker source whose view depends on a lookup made when the view is
 * created. If PhotomyneDetector finds a matching album, the view is a file picker already pointed
 * at that album; if not, the view is PhotomyneViewAd instead. The other overrides return fixed
 * resources or flags, and alternative selection, opening by id and previews do nothing.
 */
package de.brilaro.cewe.applib.core.ui.views.photomyne

import android.content.Context
import android.view.View
import de.brilaro.android.filepicker.IFilePicker
import de.brilaro.android.fileselection.IFileSelection
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.ui.views.filepicker.AllSourcesAdapter
import de.brilaro.cewe.applib.core.ui.views.filepicker.ViewFilePickerExperience
import de.brilaro.view_navigation.INavigation
import std.datasource.abstractions.dao.Id

/**
 * Emits a view to import Photomyne albums for the file picker.
 *
 * When no Photomyne album is found, an ad for the Photomyne app will be shown.
 */
class PhotomyneViewProvider : AllSourcesAdapter.ICustomSource {
    override fun startAlternativeSelection(
        context: Context,
        selection: IFileSelection,
        frame: INavigation,
    ) {
        // do nothing
    }

    override fun isOnlineSource(): Boolean {
        return false
    }

    override fun getView(context: Context): View {

        // The lookup runs again on every getView call and lists all albums each time, so an album
        // that was added since the last call is picked up; a null result covers both "no match"
        // and a failed lookup.
        val album = PhotomyneDetector.getPhotomyneId()
        return if (album != null) {
            ViewFilePickerExperience(context).also { experience ->
                val settings = IFilePicker.LocationSettings(
                    "SourceAlbums",
                    album, null, album
                )
                // The picker is not set up here directly; the callback loads the settings when the
                // experience calls it with its picker, so the same album id is used then.
                experience.withPicker(object : ViewFilePickerExperience.WithPicker {
                    override fun withPicker(picker: IFilePicker) {
                        picker.load(settings)
                    }
                })
            }
        } else {
            PhotomyneViewAd(context)
        }
    }

    override fun getTitleStringId(): Int {
        return R.string.photomyne_title
    }

    override fun getPreviewIconId(): Int {
        return R.drawable.photomyne_app_icon_square
    }

    override fun colorIcon(): Boolean {
        return false
    }

    override fun getDescriptionStringId(): Int {
        return R.string.photomyne_description
    }

    /**
     * Always false, so this source claims no id, not even the album id it shows.
     */
    override fun canOpen(id: Id): Boolean {
        return false
    }

    override fun getPreview(context: Context): View? {
        return null
    }
}
