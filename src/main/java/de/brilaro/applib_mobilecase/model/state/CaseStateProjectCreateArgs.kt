/*
 * Carries the values needed to create a new case project and survives parcelling, then builds the
 * project on demand. getOrCreateProject shows a waiting dialog while createCWProjectCase makes an
 * empty CWProjectCase in the workspace. initCWProjectCase then fills that case with product data,
 * variant data, the first user image, the mask SVG and the phone PNG fetched through WCI. A
 * failure during filling removes the new project. On success the project becomes the working
 * project and is returned as a CaseStateProjectExisting.
 */
package de.brilaro.applib_mobilecase.model.state

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.widget.Toast

import de.brilaro.android.core.concurrent.main
import de.brilaro.android.core.ui.dialogs.WaitingDialog
import de.brilaro.applib_mobilecase.WCIFactory
import de.brilaro.applib_mobilecase.model.CaseData
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole
import de.brilaro.cewe.applib.core.utils.addArtworkResource
import de.brilaro.cewe.applib.core.utils.addArtworkResourceExtractSVGPath
import de.brilaro.cewe.applib.core.utils.handleErrorsOrInterrupt
import de.brilaro.cewe.cases.CWProjectCase
import de.brilaro.cewe.cases.CaseEditor
import de.brilaro.cewe.wci.Product
import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.http_utils.SimpleHttp
import de.brilaro.projectmanager.meta.DTProjectStatus

import java.io.IOException

import javax.xml.parsers.ParserConfigurationException

import org.xml.sax.SAXException

import std.concurrent.FlatLock
import std.datasource.abstractions.dao.Id

data class CaseStateProjectCreateArgs(
    private val deviceMarketingName: String,
    private val articleId: Int,
    private val productCode: String,
    private val variantTypeName: String,
    private val version: String,
    private val model: String,
    private val supplier: String,
    private var images: List<Id> = emptyList()
) : CaseStateProject() {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CaseStateProjectCreateArgs> {
            override fun createFromParcel(parcel: Parcel): CaseStateProjectCreateArgs {
                // Field order here must mirror writeToParcel exactly. Each non-null assertion
                // fails if a null string was read, but writeToParcel only writes the non-null
                // constructor strings.
                val deviceMarketingName = parcel.readString()!!
                val articleId = parcel.readInt()
                val productCode = parcel.readString()!!
                val variantTypeName = parcel.readString()!!
                val version = parcel.readString()!!
                val model = parcel.readString()!!
                val supplier = parcel.readString()!!

                // The image list is stored as a count followed by that many serialized Id values,
                // matching the size written by writeToParcel.
                var len = parcel.readInt()
                val ids = ArrayList<Id>(len)
                while (len != 0) {
                    ids += parcel.readSerializable() as Id
                    len--
                }
                return CaseStateProjectCreateArgs(
                    deviceMarketingName,
                    articleId,
                    productCode,
                    variantTypeName,
                    version,
                    model,
                    supplier,
                    ids
                )
            }

            override fun newArray(size: Int): Array<CaseStateProjectCreateArgs?> {
                return arrayOfNulls(size)
            }
        }
    }

    init {
        FlatLock()
    }

    override fun setImages(context: Context, ids: List<Id>) {
        // Replaces the list rather than copying into it. Because images is a constructor property,
        // it also takes part in the data class equals and hashCode.
        images = ids
    }

    override fun getImages(context: Context) = images

    override fun getArticleId(context: Context): Int = articleId

    override fun getDeviceMarketingName(context: Context): String {
        return deviceMarketingName
    }

    /**
     * valueOf throws IllegalArgumentException when the stored name matches no VariantType
     * constant.
     */
    override fun getVariantType(context: Context) =
        CaseData.VariantType.valueOf(variantTypeName)

    @Throws(InterruptedException::class)
    override fun getOrCreateProject(context: Context): CaseStateProjectExisting {
        // The block's return value, the created case, becomes cworkspace. The finally releases the
        // waiting dialog whether creation returns or throws.
        val cworkspace = context.handleErrorsOrInterrupt {
            var waitDialog: WaitingDialog? = null
            try {
                waitDialog = WaitingDialog(context, true, Thread.currentThread())
                createCWProjectCase(context)
            } finally {
                waitDialog?.release()
            }
        }
        // The new case is made the working project before its id is wrapped in the
        // existing-project state.
        AbsApplicationCewe.setWorkingProject(context, cworkspace)
        return CaseStateProjectExisting(cworkspace.id)
    }

    @Throws(
        InterruptedException::class,
        IOException::class,
        SimpleHttp.UnexpectedResponse::class,
        CaseEditor.EditorException::class,
        ParserConfigurationException::class,
        SAXException::class
    )
    private fun createCWProjectCase(context: Context): CWProjectCase {
        val workspace = AbsApplicationCewe.getWorkspace(context)
        // Creates the case with an empty name and Normal status, blocks on get() for the result,
        // and casts it to CWProjectCase.
        val cwpc = workspace.create(
            CWProjectCase::class.java,
            "",
            DTProjectStatus.ProjectStatus.Normal
        ).get() as CWProjectCase
        // Any Throwable during initialization, including InterruptedException, removes the
        // just-created project before rethrowing, so no half-filled case stays in the workspace.
        try {
            initCWProjectCase(context, cwpc)
            return cwpc
        } catch (t: Throwable) {
            // remove the project again if it could not be initialized
            workspace.remove(cwpc.id)
            throw t
        }
    }

    @Throws(
        InterruptedException::class,
        IOException::class,
        SimpleHttp.UnexpectedResponse::class,
        CaseEditor.EditorException::class,
        ParserConfigurationException::class,
        SAXException::class
    )
    private fun initCWProjectCase(
        context: Context,
        cwpc: CWProjectCase
    ) {
        val xtciService = AbsApplicationCewe.getXtciService(context)
        val wci = WCIFactory.createWCI(context)
        val keyaccountId = xtciService.clientData.keyaccountId

        // Product info is fetched only when ENABLE_CHECK_CASES_SCALE is set; otherwise initEmpty
        // receives null.
        val productinfo =
            if (ViewManagementConsole.ENABLE_CHECK_CASES_SCALE) wci.getProductInfo(articleId, productCode, keyaccountId) else null
        val vd = wci.getProductVariantData(productCode)

        // The same description is passed twice to initEmpty, second and last.
        val desc = getDescription(context)
        try {
            cwpc.initEmpty(
                articleId,
                desc,
                deviceMarketingName,
                vd,
                productinfo,
                getProductVariant(),
                model,
                supplier,
                desc
            )
        } catch (e: CaseEditor.EditorException) {
            // With the flag set, the cause's message is shown as a long toast on the main thread
            // and an InterruptedException replaces the editor error. Without the flag, the editor
            // error propagates unchanged. Either way, createCWProjectCase removes the project.
            if (ViewManagementConsole.ENABLE_CHECK_CASES_SCALE) {
                main.runNow(Runnable {
                    Toast.makeText(context, e.cause?.message, Toast.LENGTH_LONG).show();
                })
                throw InterruptedException()
            }
            throw e
        }

        val editor = CaseEditor.edit(cwpc.model.get())
        // Only the first image id is used, as the crop center on Page0. An empty list leaves the
        // user image unset.
        if (images.isNotEmpty()) {
            editor.setUserImageCropCenter(cwpc.dsPool, GroupId.Page0, images[0])
        }

        val groupId = GroupId.Page0

        // use closes the SVG stream afterwards. The SVG is stored as artwork, and its returned id
        // and extracted path become the Page0 mask.
        wci.getProductSVG(productCode).use {
            val (id, path) = cwpc.data.addArtworkResourceExtractSVGPath(it)
            editor.setMask(groupId, id, path)
        }

        // The PNG is stored as artwork with a png extension and set as the phone image.
        wci.getProductPNG(productCode).use {
            editor.setPhoneImage(groupId, cwpc.data.addArtworkResource(it, "png"))
        }
    }

    private fun getProductVariant(): Product.Variant {
        val pv = Product.Variant()
        pv.productCode = productCode
        pv.variant = variantTypeName
        pv.version = version
        return pv
    }

    override fun describeContents() = 0

    /**
     * Writes the fields in the same order that createFromParcel reads them, with the image count
     * before the Ids.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(deviceMarketingName)
        dest.writeInt(articleId)
        dest.writeString(productCode)
        dest.writeString(variantTypeName)
        dest.writeString(version)
        dest.writeString(model)
        dest.writeString(supplier)

        dest.writeInt(images.size)
        images.forEach {
            dest.writeSerializable(it)
        }
    }

    override fun toString(): String {
        return "CaseStateProjectCreateArgs(deviceMarketingName=$deviceMarketingName, articleId=$articleId, productCode=$productCode, variantTypeName=$variantTypeName, version=$version, model=$model, supplier=$supplier, images=$images)"
    }

}
