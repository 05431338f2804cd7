/*
 * Lists explanation rows for a set of design features, one DesignFeatureDetailView per feature.
 * Features that have no icon or text mapping are logged and left out, and the rest still show.
 */
package de.brilaro.cewe.applib.core.ui.task.styleselection

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import de.brilaro.cewe.applib.core.databinding.StyleSelectionDesignFeatureExplanationViewBinding
import de.brilaro.cewe.applib.core.utils.SpacingItemDecoration
import de.brilaro.core.log.Log
import de.brilaro.ds.onlineassets.FeaturesOnlineAssets

class StyleSelectionDesignFeatureExplanationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr), SpacingItemDecoration.Options {

    private val binding: StyleSelectionDesignFeatureExplanationViewBinding

    init {
        binding = StyleSelectionDesignFeatureExplanationViewBinding.inflate(LayoutInflater.from(context), this, true)
    }

    fun display(features: List<FeaturesOnlineAssets>) {
        // Clearing first means that calling display again replaces the rows instead of adding to
        // them.
        binding.designFeatures.removeAllViews()
        for (feature in features) {
            try {
                // setup runs inside apply before addView, so when it throws, the unfinished row is
                // never added.
                binding.designFeatures.addView(DesignFeatureDetailView(getContext()).apply { setup(feature) })
            } catch (found: DesignFeature.DesignFeatureNotFound) {
                // The error is logged and the loop goes on with the next feature.
                Log.e(StyleSelectionPreviewView::class.java, found)
            }
        }
    }

    /**
     * Always answers false to the SpacingItemDecoration.Options query.
     */
    override fun shouldApplySpacing(): Boolean {
        return false
    }
}
