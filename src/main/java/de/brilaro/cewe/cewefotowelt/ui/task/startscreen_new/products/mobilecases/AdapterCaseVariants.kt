/*
 * Adapter for a RecyclerView that shows one article tile per variant of a mobile case category.
 * Binding hands the tile a job that builds creation arguments for the variant and fetches its
 * price, subtitle and title. The job then sets the image, texts and click handler inside
 * main.runNow. The image comes from the variant's image id, or otherwise from a WCI product-data
 * PNG URL, and load errors go to the overridable onError. A click moves the UI forward to photo
 * selection with the creation arguments.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.mobilecases

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.brilaro.android.core.concurrent.main
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState
import de.brilaro.applib_mobilecase.WCIFactory
import de.brilaro.applib_mobilecase.model.state.CaseStateCategory
import de.brilaro.applib_mobilecase.model.state.CaseStateProjectCreateArgs
import de.brilaro.applib_mobilecase.photo_selection.UIS_MobileCasePhotoselection
import de.brilaro.cewe.applib.core.ui.UIController
import de.brilaro.cewe.cewefotowelt.R
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle
import de.brilaro.cewe.wci.WCI
import de.brilaro.core.concurrent.Forked
import de.brilaro.uni_image.BaseUniImage

open class AdapterCaseVariants(internal var mContext: Context, internal var mStateCategory: CaseStateCategory) : RecyclerView.Adapter<AdapterCaseVariants.ViewHolder>() {
    /**
     * Assigned in the init block at the end of the class. It is used only when a variant has no
     * image id.
     */
    private var mWci: WCI

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.view_mobilecase_variant, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val article = viewHolder.itemView as ViewTileArticle
        // The flag is true for positions 0, 2, 4 and so on, and false for odd ones.
        AdapterCaseCategories.setTileMargin(article, position % 2 == 0)
        article.set(object : Forked.Job {
            override fun run() {
                // The variant is looked up by the position captured when this tile was bound.
                val variant = mStateCategory.variants[position]
                val stateForCreation = CaseStateProjectCreateArgs(mStateCategory.deviceMarketingName, mStateCategory.articleId, variant.productCode, variant.typeName, variant.version, mStateCategory.model, mStateCategory.supplier)
                val price = stateForCreation.getPrice(mContext)
                val forDeviceSubtitle = stateForCreation.getForDeviceSubtitle(mContext)
                val title = stateForCreation.getCombinedCategoryVariantTitle(mContext)
                article.isLoaded()
                main.runNow {
                    val imageId = variant.imageId
                    if (imageId != null) {
                        article.setImage(imageId)
                    } else {
                        val res = article.context.resources
                        val defaultPadding = res.getDimensionPixelSize(R.dimen.defaultPadding)
                        // Only the URL fallback image is inset, by defaultPadding on all four
                        // sides.
                        article.setImagePadding(defaultPadding, defaultPadding, defaultPadding, defaultPadding)
                        val caseUrl = mWci.getProductDataUrl(variant.productCode, "png")
                        article.setImage(caseUrl, object : BaseUniImage.OnErrorListener {
                            override fun onError(e: Throwable) {
                                // The qualified this is needed because an unqualified onError here
                                // would resolve to this listener's own onError rather than the
                                // adapter's method.
                                this@AdapterCaseVariants.onError(e)
                            }
                        })
                    }
                    // The price is wrapped in bold HTML markup before it is handed to the tile.
                    article.setPrice("<b>$price</b>")
                    article.setTitle(title)
                    article.setSubtitle(forDeviceSubtitle)
                    val args = Bundle()
                    // The creation arguments travel under the key "casestate" to the
                    // photo-selection state built on click.
                    args.putParcelable("casestate", stateForCreation)
                    article.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            val uiController = UIController.getInstance(mContext)
                            uiController.setGoingForward(object : AbsUserInterfaceState.OnSwitchState {
                                override fun switchState(): AbsUserInterfaceState<*> {
                                    // The photo-selection state is built inside this callback from
                                    // the controller and the bundle prepared for this tile.
                                    return UIS_MobileCasePhotoselection(uiController, args)
                                }
                            })
                        }
                    })
                }
            }
        })
    }

    override fun getItemCount(): Int {
        // Every variant of the category gets one tile.
        return mStateCategory.variants.size
    }

    /**
     * Does nothing by default. Subclasses can override it to react to failed case image loads.
     */
    protected open fun onError(th: Throwable) {}
    init {
        mWci = WCIFactory.createWCI(mContext)
    }
}
