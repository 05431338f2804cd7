/*
 * Supplies a list view with the alternative design documents for one page variant of a calendar
 * project. The constructor loads the design collection for the project's first design on a
 * background thread and stores it in a TriggerValue whose jobs run through the main-thread runner.
 * updateInternal queues a job that picks the collection part for the current variant and refreshes
 * the list. The setters for variant, group and aspect ratio call it again. Each row is a
 * ViewDesignDocument of fixed height, with its width taken from the page aspect ratio.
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
import de.brilaro.cewe.svg_designs.collection.DesignCollectionPart
import de.brilaro.cewe.svg_designs.collection.DesignVariant
import de.brilaro.cewe.svg_designs.elements.DesignDocument
import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.cewe.wdyppm.v1.PlaneType
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM
import de.brilaro.core.concurrent.Forked
import de.brilaro.core.concurrent.TriggerValue

import std.Function

class AdapterDesignDocuments(
    private val mContext: Context,
    private var mProject: ProjectDocumentCalendar,
    private var mCurrentPageVariant: DesignVariant
) : BaseAdapter() {

    private lateinit var orientation: UtilWDYPPM.Orientation

    /**
     * Stays null until the collection has loaded, so the adapter reports no items until then.
     */
    private var mCurrentPart: DesignCollectionPart? = null
    /**
     * Width over height of the cover's single-page-cut inset, used only to size item views.
     */
    private var mPageAspectRatio: Float
    private var mGroup: GroupId

    private var mDesigns: TriggerValue<DesignCollection>

    /**
     * Resolves mCurrentPart from the variant current when the job runs and calls
     * notifyDataSetChanged; the collection must be set in mDesigns before the part can be chosen.
     */
    fun updateInternal() {
        mDesigns.then(TriggerValue.Job<DesignCollection> {
            mCurrentPart = it.getPartByVariant(mCurrentPageVariant).get()
            notifyDataSetChanged()
        })
    }

    init {
        // deliver design collection results on the main thread
        mDesigns = TriggerValue(TriggerValue.Runner(main::runLater))
        // The adapter starts on the Cover group.
        mGroup = GroupId.Cover
        val plane = mProject.getPlane(mGroup, PlaneType.SinglePageCut)
        val inset = plane.inset
        mPageAspectRatio = inset.width / inset.height
        Forked.forkRunIgnoreInterrupt(object : Forked.Job {
            override fun run() {
                val idDesign = mProject.getDesign(0).designElementId
                // The design element id is parsed as an int, so a non-numeric id throws
                // NumberFormatException on the forked thread and nothing is set.
                DesignCollectionFactory.load(
                    AbsApplicationCewe.getCeweResources(mContext),
                    Integer.parseInt(idDesign)
                ).map(Function<Unit, DesignCollection> {
                    mDesigns.set(it)
                })
            }
        })
        updateInternal()
    }

    /**
     * Zero while no part is chosen or the part has no alternatives.
     */
    override fun getCount(): Int {
        if (mCurrentPart != null) {
            val alternatives = mCurrentPart!!.getAlternatives()
            if (alternatives != null) {
                return alternatives.size
            }
        }
        return 0
    }

    /**
     * Returns null when nothing is loaded; getView dereferences the result with !!, so it must
     * only be asked for positions below getCount.
     */
    override fun getItem(position: Int): DesignDocument? {
        if (mCurrentPart != null) {
            val alternatives = mCurrentPart!!.alternatives
            if (alternatives != null) {
                val d = alternatives.get(position)
                if (d != null) {
                    return d
                }
            }
        }
        return null
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var v: ViewDesignDocument
        // Recycled views are reused as they are; the inflated layout's root must be a
        // ViewDesignDocument or the cast throws.
        if (convertView == null) {
            v = LayoutInflater.from(parent.context).inflate(
                R.layout.adapter_design_documents_item, parent, false
            ) as ViewDesignDocument
        } else {
            v = convertView as ViewDesignDocument
        }
        val pad = UIProperties.dipToPix(3f)
        val h = sViewHeight
        // Width is truncated: a 270 px height at ratio 0.75 gives 202.5, which becomes 202 px.
        val w = (h * mPageAspectRatio).toInt()
        v.setMaxWidth(w)
        v.setMaxHeight(h)
        v.setPadding(pad, 0, pad, 0)
        v.set(mProject, mGroup, getItem(position)!!, null, true)
        return v
    }

    fun setPageAspectRatio(aspectRatio: Float): Boolean {
        // An exactly equal float leaves everything unchanged and returns false; any other value
        // stores it and refreshes the list.
        if (mPageAspectRatio == aspectRatio) {
            return false
        }
        mPageAspectRatio = aspectRatio
        updateInternal()
        return true
    }

    fun setProjectOrientation(orientation: UtilWDYPPM.Orientation) {
        this.orientation = orientation
    }

    fun setCurrentVariation(variation: DesignVariant) {
        mCurrentPageVariant = variation
        updateInternal()
    }

    /**
     * Changing the group does not recompute mPageAspectRatio, which keeps the cover's value until
     * setPageAspectRatio is called.
     */
    fun setCurrentGroup(group: GroupId) {
        mGroup = group
        updateInternal()
    }

    override fun isEmpty(): Boolean {
        return count == 0
    }

    companion object {
        /**
         * Row height of 90 dp, converted to pixels once when the companion object is initialized.
         */
        private val sViewHeight = UIProperties.dipToPix(90f)
    }
}
