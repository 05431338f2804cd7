/*
 * Builds the list of photo sources shown in the file picker and supplies one view per entry to an
 * AdapterView. The constructor copies the source manager's sources, maps the classes named in
 * sourceOrder first and then all remaining ones through map(), and drops any source that map()
 * turns into null. It then may insert a Photomyne entry and append an experimental Google entry.
 * getView shows each entry's own preview or a generic fallback. A single listener receives both
 * list clicks and the programmatic opens made by jumpTo.
 */
package de.brilaro.cewe.applib.core.ui.views.filepicker

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Adapter
import android.widget.BaseAdapter

import de.brilaro.android.core.concurrent.main
import de.brilaro.android.filepicker.SourceAdapterMerged
import de.brilaro.android.fileselection.IFileSelection
import de.brilaro.android.sourcemanager.BaseSources.SourceAlbums
import de.brilaro.android.sourcemanager.BaseSources.SourceCameraRoll
import de.brilaro.android.sourcemanager.BaseSources.SourceExplorer
import de.brilaro.android.sourcemanager.ISourceManager
import de.brilaro.android.sourcemanager.SM
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.maic.service.MaicService
import de.brilaro.cewe.applib.core.maic.service.datasource.SourceMaicEvents
import de.brilaro.cewe.applib.core.maic.views.MaicEventsSource
import de.brilaro.cewe.applib.core.photobucket.SourcePhotoBucket
import de.brilaro.cewe.applib.core.sources.SourceAdobe
import de.brilaro.cewe.applib.core.sources.SourceCWCloud
import de.brilaro.cewe.applib.core.sources.SourceDropbox
import de.brilaro.cewe.applib.core.sources.SourceGooglePhotos
import de.brilaro.cewe.applib.core.sources.SourceIntentContent
import de.brilaro.cewe.applib.core.sources.SourceSmb
import de.brilaro.cewe.applib.core.sources.SourceSynology
import de.brilaro.cewe.applib.core.states.photoselection.adobecc.DSPhotoselectionSourceAdobeCC
import de.brilaro.cewe.applib.core.states.photoselection.album.AlbumsSource
import de.brilaro.cewe.applib.core.states.photoselection.camera.DSPhotoselectionSourceCamera
import de.brilaro.cewe.applib.core.states.photoselection.cmp.DSPhotoSelecionCMPSource
import de.brilaro.cewe.applib.core.states.photoselection.dropbox.DSPhotoselectionSourceDropbox
import de.brilaro.cewe.applib.core.states.photoselection.googlephotos.DSPhotoselectionSourceGooglePhotos
import de.brilaro.cewe.applib.core.states.photoselection.sdcard.DSPhotoselectionSourceSDCard
import de.brilaro.cewe.applib.core.states.photoselection.sharing.DSPhotoselectionSourceSharing
import de.brilaro.cewe.applib.core.states.photoselection.smb.DSPhotoselectionSourceSMB
import de.brilaro.cewe.applib.core.states.photoselection.synology.DSPhotoselectionSourceSynology
import de.brilaro.cewe.applib.core.ui.views.photomyne.PhotomyneDetector
import de.brilaro.cewe.applib.core.ui.views.photomyne.PhotomyneViewProvider
import de.brilaro.view_navigation.INavigation

import org.slf4j.LoggerFactory

import std.datasource.abstractions.dao.Id

/**
 * BaseAdapter which allows to transform all known Sources of a SourceManager to a BaseAdapter through
 * their shareables Views or the Views provided through the mapping of the CEWE specific Sources
 */
class AllSourcesAdapter(context: Context) : BaseAdapter() {

    /**
     * Only one listener is held at a time; while it is null, clicks on entries do nothing.
     */
    private var mListener: OnCustomSourceClickedListener? = null
    /**
     * Entries in display order; an entry's index here is its adapter position and also its item
     * id.
     */
    private val mSources: MutableList<ICustomSource> = mutableListOf()

    /**
     * Sources are matched against these classes by exact runtime class, so a subclass does not
     * take its parent's slot. Classes the manager does not provide are skipped.
     */
    private val sourceOrder = listOf(
        SourceMaicEvents::class.java,
        SourceCameraRoll::class.java,
        SourceAlbums::class.java,
        SourceExplorer::class.java,
        SourceCWCloud::class.java,
        SourceGooglePhotos::class.java,
        SourceAdobe::class.java,
        SourceDropbox::class.java,
        SourceSmb::class.java,
        SourceIntentContent::class.java,
        SourceSynology::class.java,
    )

    init {
        main.assertNotInMain()
        // This is a working copy, so the removeAt calls below never change sourceManager.sources.
        val sources = mutableListOf<ISourceManager.ISource>()
        val sourceManager = SM.get()
        sources.addAll(sourceManager.sources)
        val sourcesMapped = mutableListOf<ICustomSource>()

        sourceOrder.forEach { cls ->
            val idx = sources.indexOfFirst { it.javaClass == cls }
            if (idx >= 0) {
                // The source is removed so that the remainder pass cannot map it a second time.
                val source = sources.removeAt(idx)

                // A null result means the source is hidden or has no picker entry, and it is
                // dropped.
                map(context, source)?.let { mappedSource ->
                    sourcesMapped.add(mappedSource)
                }
            }
        }
        // map all the remaining sources
        sources.forEach { source ->
            map(context, source)?.let { mappedSource ->
                sourcesMapped.add(mappedSource)
            }
        }
        mSources.addAll(sourcesMapped)

        // Inserted at index 5, or appended when fewer than five sources are mapped.
        if (PhotomyneDetector.showPhotomyne(context)) {
            // For example, with 8 mapped sources the Photomyne entry becomes the sixth item and
            // the former items 5 to 7 shift to positions 6 to 8.
            mSources.add(minOf(5, mSources.size), PhotomyneViewProvider())
        }

        try {
            val configuration = AbsApplicationCewe.getMConfiguration(context)
            val photoworldConfiguration = configuration.photoworldConfiguration

            if (photoworldConfiguration.isNewGoogleSourceEnabled) {
                // This is appended after any Photomyne entry, so it is the last entry when
                // construction finishes.
                mSources += ExperimentalGoogleSource()
            }

        } catch (e: InterruptedException) {
            // If reading the configuration is interrupted, the error is logged and only the
            // experimental entry is missing; the list built above stays as it is.
            LoggerFactory.getLogger(AllSourcesAdapter::class.java)
                .error("photoworldConfiguration", e)
        }
    }

    /**
     * Converts a manager source into a picker entry, or returns null when the source should not be
     * shown.
     */
    private fun map(context: Context, source: ISourceManager.ISource): ICustomSource? {
        // Invisible sources are rejected before their type is checked, whatever that type is.
        if (!source.isVisible) {
            return null
        }
        // The branches are tried from top to bottom, and each `is` check also matches subclasses,
        // unlike the exact-class lookup in sourceOrder. Any type not listed here falls through to
        // WrapperISource.
        return when (source) {
            is SourcePhotoBucket ->
                null

            is SourceAlbums ->
                AlbumsSource(source)

            is SourceExplorer ->
                DSPhotoselectionSourceSDCard(source)

            is SourceCameraRoll ->
                DSPhotoselectionSourceCamera(source)

            is SourceIntentContent ->
                DSPhotoselectionSourceSharing(source)

            is SourceMaicEvents ->
                if (MaicService.isMaicEnabled(context)) {
                    // This entry is built without the manager's source object.
                    MaicEventsSource()
                } else null

            is SourceCWCloud -> DSPhotoSelecionCMPSource(source)

            is SourceGooglePhotos -> DSPhotoselectionSourceGooglePhotos(source)

            is SourceDropbox -> DSPhotoselectionSourceDropbox(source)

            is SourceAdobe -> DSPhotoselectionSourceAdobeCC(source)

            is SourceSynology -> DSPhotoselectionSourceSynology(source)

            is SourceSmb -> DSPhotoselectionSourceSMB(source)

            else ->
                WrapperISource(source)
        }
    }

    override fun getCount(): Int {
        return mSources.size
    }

    override fun getItem(position: Int): Any {
        return mSources[position]
    }

    /**
     * Ids are simply positions; addSource only appends, so the ids of existing entries do not
     * change.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Views are not recycled, so getView always builds a fresh view for its own source.
     */
    override fun getViewTypeCount(): Int {
        return 1
    }

    /**
     * Returning IGNORE_ITEM_VIEW_TYPE stops the AdapterView from handing these views back as
     * convertView, so each position normally gets its source's own preview.
     */
    override fun getItemViewType(position: Int): Int {
        return Adapter.IGNORE_ITEM_VIEW_TYPE
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val source = mSources[position]
        // A convertView that is passed in is reused as it is, without being rebound to this
        // source.
        var view = convertView ?: source.getPreview(parent.context)

        // When a source has no custom preview, a generic row is filled from the source's
        // description, icon and title resource ids.
        if (view == null) {
            val viewHolder = SourceAdapterMerged.ViewSourceHolder(parent.context)
            viewHolder.description.text = parent.context.getString(source.getDescriptionStringId())
            viewHolder.image.setImageDrawable(parent.context.getDrawable(source.getPreviewIconId()))
            viewHolder.name.text = parent.context.getString(source.getTitleStringId())
            view = viewHolder.view
        }

        // The click listener is set on every call, so a view always reports the source at the
        // position it was last bound to.
        view.setOnClickListener {
            // A null view marks a plain list click, while jumpTo passes the source's opened view.
            mListener?.onClick(source, null)
        }

        // Layout params are set only on newly created views: full width, with the height of the
        // content.
        if (convertView == null) {
            view.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        return view
    }

    fun addSource(newSource: ICustomSource) {
        // New entries go after everything built in the constructor, and the notify call makes the
        // list redraw.
        mSources.add(newSource)
        notifyDataSetChanged()
    }

    fun setOnViewClicked(ocl: OnCustomSourceClickedListener) {
        // This replaces any previously set listener.
        mListener = ocl
    }

    /**
     * opens the first source which can show the given id, with its view set to start at that id
     */
    fun jumpTo(context: Context, id: Id) {
        // Sources are checked in display order, and the first one that gets dispatched wins.
        for (source in mSources) {
            if (!source.canOpen(id)) {
                continue
            }

            // getView is called for every source that can open the id, even when its view later
            // turns out not to support an initial id.
            val view = source.getView(context)
            // if this view supports an initial id, jump to the file position
            if (view is ICustomSourceView) {
                view.setInitialId(id)
                // The listener is copied to a local value so that the null check and the call use
                // the same reference.
                val listener = mListener
                if (listener != null) {
                    listener.onClick(source, view)
                    // The loop stops only after a successful dispatch; if the listener is null,
                    // the scan goes on and nothing is opened.
                    break
                }
            }
        }
    }

    /**
     * view is null for list-row clicks and non-null when jumpTo opens a source positioned at an
     * id.
     */
    interface OnCustomSourceClickedListener {
        fun onClick(source: ICustomSource, view: View?)
    }

    interface ICustomSource {

        fun getTitleStringId(): Int
        fun getDescriptionStringId(): Int
        /**
         * Returning null makes getView fall back to the generic row built from the title,
         * description and icon ids.
         */
        fun getPreview(context: Context): View?
        fun getPreviewIconId(): Int
        fun colorIcon(): Boolean
        fun canOpen(id: Id): Boolean
        /**
         * jumpTo uses this view, and only views that implement ICustomSourceView can be opened at
         * an id.
         */
        fun getView(context: Context): View
        fun isOnlineSource(): Boolean
        fun startAlternativeSelection(
            context: Context,
            selection: IFileSelection,
            frame: INavigation
        )
    }

    interface ICustomSourceView {

        fun setInitialId(id: Id)
    }

    interface IChangeRunnable {

        fun onNewSelection(newSelection: List<Id>, eventId: String?)
    }
}
