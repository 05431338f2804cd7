/*
 * Supplies a list adapter that shows one preview view for each stylesheet file name in the
 * project's design collection. At construction it picks the cover group, derives a page aspect
 * ratio from it, loads the design collection on a background job and registers a job on mDesigns
 * that fills the name list. getView sizes each preview to a fixed height and that ratio, then
 * pairs the current group's design document with the stylesheet at the position. setCurrentGroup
 * switches the group and reruns the same list update.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import de.brilaro.android.core.concurrent.main
import de.brilaro.android.core.ui.UIProperties
import de.brilaro.cewe.applib.calendar.R
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.calendar.ProjectDocumentCalendar
import de.brilaro.cewe.svg_designs.collection.DesignCollection
import de.brilaro.cewe.svg_designs.collection.DesignCollectionFactory
import de.brilaro.cewe.svg_designs.elements.DesignDocument
import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.cewe.wdyppm.v1.PlaneType
import de.brilaro.core.concurrent.Forked
import de.brilaro.core.concurrent.TriggerValue
import org.slf4j.LoggerFactory

/**
 * Adapter für die Anzeige der verfügbaren Stylesheets
 */
class AdapterStylesheets(protected val mContext: Context, protected var mProject: ProjectDocumentCalendar) : BaseAdapter() {

    /**
     * Null until the collection's stylesheets have been copied in; in that time getCount returns 0
     * and getItem returns null.
     */
    private var mStyleSheets: List<String>? = null
    private var mGroup: GroupId
    protected var mDesigns = TriggerValue<DesignCollection>(main::runLater)
    /**
     * Inset width divided by inset height of the cover's single-page cut, so an inset of 200 by
     * 100 gives 2.0.
     */
    private var mPageAspectRatio: Float = 0.toFloat()

    override fun getCount(): Int {
        return if (mStyleSheets != null) mStyleSheets!!.size else 0
    }

    override fun getItem(position: Int): String? {
        return if (mStyleSheets == null) null else mStyleSheets!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun isEmpty(): Boolean {
        return count == 0
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getViewTypeCount(): Int {
        return 1
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var view = convertView
        val ret: ViewDesignDocument

        if (null == view) {
            val inflater = LayoutInflater.from(parent.context)
            view = inflater.inflate(R.layout.adapter_design_documents_item, parent, false)
        }

        // Both recycled and freshly inflated views are cast, so the layout's root must be a
        // ViewDesignDocument.
        ret = view as ViewDesignDocument

        // Looks up the design document whose file name equals the current group's design file
        // name; the lookup throws NoSuchElementException when none matches.
        val designDocument = getDesignDocumentForFileName(mDesigns.get(), mProject.getDesign(mGroup).designFilename)
                ?: throw RuntimeException("failed to load desing document")

        val padding = UIProperties.dipToPix(3f)
        val height = sViewHeight
        // For example, a height of 270 pixels at ratio 0.7 gives a width of 189.
        val width = (height * mPageAspectRatio).toInt()
        ret.maxWidth = width
        ret.maxHeight = height
        ret.setPadding(padding, 0, padding, 0)

        ret.set(mProject, mGroup, designDocument, getItem(position)!!, false)
        return view
    }

    fun setCurrentGroup(group: GroupId) {
        // Identity check, so passing the current group again skips the list rebuild.
        if (group === mGroup) {
            return  //optimization
        }

        mGroup = group
        updateInternal()
    }

    private fun updateInternal() {
        mDesigns.then(TriggerValue.Job { designs ->
            val list = ArrayList<String>()
            for (sheet in designs.stylesheets) {
                list.add(sheet.fileName)
            }
            mStyleSheets = list
            notifyDataSetChanged()

        })
    }

    init {
        val group = GroupId.Cover
        mGroup = group

        val earlyPlane = mProject.getPlane(group, PlaneType.SinglePageCut)
        val rel = earlyPlane.inset
        mPageAspectRatio = rel.width / rel.height

        // Runs the load off the calling thread, keyed by design 0's element id parsed as an Int,
        // which throws NumberFormatException for non-numeric ids.
        Forked.forkRunIgnoreInterrupt(object : Forked.Job {
            override fun run() {
                (DesignCollectionFactory.load(AbsApplicationCewe.getCeweResources(mContext), Integer.parseInt(mProject.getDesign(0).designElementId)).map { mDesigns.set(it!!) })
            }
        })

        updateInternal()
    }

    companion object {

        private val sViewHeight = UIProperties.dipToPix(90f)

        private val sLogger = LoggerFactory.getLogger(AdapterStylesheets::class.java)

        fun getDesignDocumentForFileName(
            designCollection: DesignCollection, name: String
        ): DesignDocument {
            // Linear scan that compares only the file name part of each document's path.
            for (document in designCollection.underlyingDesign.get().designDocs) {
                if (document.filePath!!.name == name) {
                    return document
                }
            }
            throw NoSuchElementException("Array contains no element matching the predicate.")
        }
    }
}
