/*
 * Shows a single design feature as an icon with its description text, both looked up through
 * DesignFeature.
 */
package de.brilaro.cewe.applib.core.ui.task.styleselection

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import de.brilaro.cewe.applib.core.databinding.DesignFeatureDetailViewBinding
import de.brilaro.ds.onlineassets.FeaturesOnlineAssets

class DesignFeatureDetailView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    private val binding = DesignFeatureDetailViewBinding.inflate(LayoutInflater.from(getContext()), this, true)

    @Throws(DesignFeature.DesignFeatureNotFound::class)
    fun setup(feature: FeaturesOnlineAssets) {
        // The icon is set before the text lookup, so a feature without a mapping throws here and
        // leaves both views unchanged.
        binding.designFeatureIcon.setImageResource(DesignFeature.icon(feature))
        binding.designFeatureDescription.setText(DesignFeature.text(feature))
    }
}
