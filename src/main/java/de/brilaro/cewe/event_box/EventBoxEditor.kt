/*
 * Edits an event box project document. The instance methods find a group's image area, and find or
 * lazily create its SVG mask area. The companion functions build a new document in order:
 * setupDocument loads the construction manual for an article, and setupGroups then adds the outer
 * and inner cover groups, each with every sub group and three planes taken from the manual's page.
 * setupImageAreas reads the bleed planes that setupGroupPlanes stores, so it belongs after that
 * setup. Each method locks the document object it works on, so calls on the same document are
 * serialized.
 */
package de.brilaro.cewe.event_box

import com.brilaro.wdg.RectF

import de.brilaro.cewe.ModelEditor
import de.brilaro.cewe.resources.CWResources
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.event_boxes.ConstructionManualEventBox
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.event_boxes.Page
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.AreaImage
import de.brilaro.cewe.wdyppm.v1.AreaSVGArtwork
import de.brilaro.cewe.wdyppm.v1.AreaType
import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.cewe.wdyppm.v1.Plane
import de.brilaro.cewe.wdyppm.v1.PlaneType
import de.brilaro.cewe.wdyppm.v1.ProjectDocument
import de.brilaro.cewe.wdyppm.v1.SubGroupId

open class EventBoxEditor(document: ProjectDocumentEventBox) : ModelEditor<ProjectDocumentEventBox> {

    /**
     * setModel replaces this, and the instance methods lock whichever document it holds when they
     * are called.
     */
    private var mDocument = document

    override fun setModel(document: ProjectDocumentEventBox) {
        mDocument = document
    }

    fun getModel(): ProjectDocumentEventBox {
        return mDocument
    }

    /**
     * Returns the first area, in the group's sorted order, that has an AreaImage abstraction. If
     * there is none, for example because setupImageAreas has not run, it throws.
     */
    fun getImageArea(group: GroupId): Area {
        synchronized(mDocument) {
            val sortedAreas = mDocument.getGroup(group).sortedAreas
            for (area in sortedAreas) {
                if (area.hasAbstraction(AreaImage::class.java)) {
                    return area
                }
            }
            throw EventBoxEditorException("no image area found for groupid \"" + group.name + "\". project initialized?")
        }
    }

    /**
     * The mask is found by name, the group name plus "Mask", for example "OuterCoverMask". A
     * ValidationException from getArea is taken as "not created yet".
     */
    fun getMaskArea(groupId: GroupId): AreaSVGArtwork {
        synchronized(mDocument) {
            var area: Area
            try {
                area = mDocument.getArea(groupId.name + "Mask")
            } catch (e: ProjectDocument.ValidationException) {

                // no mask area yet, so we prepare one
                area = mDocument.addArea(groupId, SubGroupId.NOUSER_8, groupId.name + "Mask", AreaType.SVGArtwork)
                // The new mask is sized to the cut plane rather than the bleed plane, and because
                // it is stored under the same name, later calls return this area.
                area.set(mDocument.getPlaneBounds(groupId, PlaneType.SinglePageCut))
            }

            return area.getAbstraction(AreaSVGArtwork::class.java)
        }
    }



    companion object {

        /**
         * Setup a newly created document with group and plane information from the product config
         */
        @JvmStatic
        fun setupDocument(box: ProjectDocumentEventBox, resources: CWResources, article: Int) {
            // Any failure, whether in the manual lookup or in group setup, is wrapped in
            // EventBoxEditorException.
            try {
                val eventBox = resources.constructionManualsProvider.getConstructionManualEventBox(article)
                synchronized(box) {
                    makeGroups(box, eventBox)
                    // The article id is stored as text, and EventBoxOrderTxt reads it back through
                    // articleIdAsInt.
                    box.setArticleId(article.toString())
                }
            } catch (e: Exception) {
                throw EventBoxEditorException(cause = e)
            }
        }

        @JvmStatic
        fun setupImageAreas(box: ProjectDocumentEventBox) {
            synchronized(box) {
                for (id in arrayOf(GroupId.OuterCover, GroupId.InnerCover)) {
                    // Each cover gets one image area in the USER_5 sub group, sized to that
                    // cover's bleed plane.
                    val  area = box.addArea(id, SubGroupId.USER_5, AreaType.Image)
                    area.set(box.getPlaneBounds(id, PlaneType.SinglePageBleed))
                }
            }
        }


        @JvmStatic
        fun makeGroups(box: ProjectDocumentEventBox, constructionManual: ConstructionManualEventBox) {
            // Monitors are reentrant, so the nested lock on the same box in setupGroups does not
            // block.
            synchronized(box) {
                setupGroups(box, constructionManual)
            }
        }

        @JvmStatic
        fun setupGroups(box: ProjectDocumentEventBox, constructionManual: ConstructionManualEventBox) {
            synchronized(box) {

                val gid = GroupId.OuterCover
                box.addGroup(gid)
                setupSubGroups(box, gid)
                setupGroupPlanes(box, gid, constructionManual.outerPage)

                val gid2 = GroupId.InnerCover
                box.addGroup(gid2)
                setupSubGroups(box, gid2)
                setupGroupPlanes(box, gid2, constructionManual.innerPage)

            }
        }

        /**
         * In a newly created group we need to add all possible sub groups beforehand (we do not add them lazily)
         */
        @JvmStatic
        fun setupSubGroups(box: ProjectDocumentEventBox, groupId: GroupId) {
            synchronized(box) {
                // All sub groups are added up front, so the ones used later, NOUSER_8 for masks
                // and USER_5 for images, already exist.
                for (sgid in SubGroupId.values()) {
                    box.addSubGroup(groupId, sgid)
                }
            }
        }

        @JvmStatic
        fun setupGroupPlanes(box: ProjectDocumentEventBox, groupId: GroupId, page: Page) {
            synchronized(box) {
                // Page sizes and margins are all multiplied by 10, so a page 100 wide gives a cut
                // rect 1000 wide.
                val scale = 10f
                val rect = RectF(0f, 0f, scale * page.width, scale * page.height)
                box.putPlane(groupId, PlaneType.SinglePageCut, Plane(rect))

                val bleedRect = RectF(rect)
                // Negated margins push the edges outward: a horizontal bleed margin of 3 adds 30
                // on each side, so the width of 1000 becomes 1060.
                bleedRect.inset(-page.getBleedMarginHorizontal() * scale, -page.getBleedMarginVertical() * scale)
                box.putPlane(groupId, PlaneType.SinglePageBleed, Plane(bleedRect))

                val safeRect = RectF(rect)
                // Positive margins pull the edges inward: a horizontal safe margin of 5 takes the
                // width of 1000 down to 900.
                safeRect.inset(page.getSafeMarginHorizontal() * scale, page.getSafeMarginVertical() * scale)
                box.putPlane(groupId, PlaneType.SinglePageSafe, Plane(safeRect))
            }
        }
    }
}
