/*
 * Keeps the case state of a project that already exists, identified only by its project id. Each
 * getter reloads the working project by that id through the application and reads the case
 * document's Page0 user image area, article ids or variant. order runs the project check and, if
 * it passes, puts the project in the cart and moves to the shopping cart screen. Parcelling writes
 * just the id, and the Creator rebuilds the state from it.
 */
package de.brilaro.applib_mobilecase.model.state

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import de.brilaro.applib_mobilecase.model.CaseData
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.ui.UIController
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart
import de.brilaro.cewe.applib.core.utils.UtilProject
import de.brilaro.cewe.cases.CWProjectCase
import de.brilaro.cewe.cases.CaseEditor
import de.brilaro.cewe.cases.ProjectDocumentCase
import de.brilaro.cewe.wdyppm.v1.GroupId

import java.io.IOException

import std.datasource.abstractions.dao.Id

class CaseStateProjectExisting(val projectId: String) : CaseStateProject() {
    @Suppress
    override fun getOrCreateProject(context: Context): CaseStateProjectExisting {
        return this
    }

    @Throws(IOException::class)
    override fun setImages(context: Context, images: List<Id>) {
        val editor = getCaseEditor(context)

        // Only the first id is used. An empty list leaves the current image in place rather than
        // clearing it.
        val image = images.firstOrNull()
        if (image != null) {
            val groupId = GroupId.Page0
            //avoid triggering an update, if the image is the same
            if (editor.getUserImageArea(groupId).image != image) {
                // The image is placed centred in the crop, and its id is resolved through the
                // project's data source pool.
                editor.setUserImageCropCenter(getCWProject(context).dsPool, groupId, image)
            }

        }

    }

    override fun getImages(context: Context): List<Id> {
        // This gives an empty list when Page0 holds no image, otherwise a list with one id.
        return listOfNotNull(getCaseEditor(context).getUserImageArea(GroupId.Page0).image)
    }

    override fun getArticleId(context: Context): Int {
        // first() throws NoSuchElementException if the project has no article ids.
        return getCWProject(context).articleIds.first()
    }

    override fun getDeviceMarketingName(context: Context): String {
        // A missing marketing name is returned as an empty string, so callers never see null.
        return (getCWProject(context).model.get() as ProjectDocumentCase).deviceMarketingName ?: ""
    }

    override fun getVariantType(context: Context): CaseData.VariantType {
        val variant = (getCWProject(context).model.get() as ProjectDocumentCase).variant
        // valueOf throws IllegalArgumentException when the stored variant string matches no
        // VariantType constant name.
        return CaseData.VariantType.valueOf(variant.variant)
    }

    internal fun getCaseEditor(context: Context): CaseEditor {
        // Each call wraps whatever document model.get() returns at that moment in a new editor.
        return CaseEditor.edit(getCWProject(context).model.get() as ProjectDocumentCase)
    }

    @Throws(InterruptedException::class)
    fun order(context: Context, function: ((List<Issue>) -> Unit)?) {
        val cwProject = getCWProject(context)
        val controller = UIController.getInstance(context)

        fun onSuccess() {
            // The project is added to the cart before navigating, so the cart screen already lists
            // it.
            UtilProject.addProjectToCart(context, cwProject)
            controller.setGoingForward { UIS_Shoppingcart<UIController<*>, de.brilaro.cewe.applib.core.AbsActivityCewe<*>>(controller) }
        }

        fun onFailure() {
            //Nothing to do.
        }
        // Issues found by the check go to function. onFailure does nothing, so the user stays on
        // the current screen.
        UtilProject.runProjectCheck(context, cwProject, function, { onSuccess() }, { onFailure() })
    }

    fun getCWProject(context: Context): CWProjectCase {
        // The cast throws ClassCastException if the loaded working project is not a case project.
        return AbsApplicationCewe.getOrLoadWorkingProject(context, projectId) as CWProjectCase
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Only the id is stored, so after unparcelling the project is loaded again by id.
        parcel.writeString(projectId)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CaseStateProjectExisting) return false

        if (projectId != other.projectId) return false

        return true
    }

    override fun hashCode(): Int {
        return projectId.hashCode()
    }

    override fun toString(): String {
        return "CaseStateProjectExisting(projectId=$projectId)"
    }

    class Creator : Parcelable.Creator<CaseStateProjectExisting> {
        override fun createFromParcel(source: Parcel): CaseStateProjectExisting {
            // The !! throws NullPointerException if the parcel holds a null string instead of an
            // id.
            val projectId = source.readString()!!
            return CaseStateProjectExisting(projectId)
        }

        override fun newArray(size: Int): Array<CaseStateProjectExisting?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<*> = Creator()
    }
}
