/*
 * Shows only the icon of a design feature. The icon can be given as a feature name, as a
 * FeaturesOnlineAssets value, or as a ready drawable resource.
 */
package de.brilaro.cewe.applib.core.ui.task.styleselection

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import androidx.annotation.DrawableRes

import de.brilaro.cewe.applib.core.databinding.DesignFeatureViewBinding
import de.brilaro.ds.onlineassets.FeaturesOnlineAssets

class DesignFeatureView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    private val binding = DesignFeatureViewBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        // Lets the inflated icon draw beyond this frame's bounds instead of being clipped.
        clipChildren = false
    }

    @Throws(DesignFeature.DesignFeatureNotFound::class)
    fun setup(feature: String) {
        // Throws if the name does not parse to a known feature or if the feature has no icon.
        binding.designFeatureIcon.setImageResource(DesignFeature.icon(feature))
    }

    @Throws(DesignFeature.DesignFeatureNotFound::class)
    fun setup(feature: FeaturesOnlineAssets) {
        binding.designFeatureIcon.setImageResource(DesignFeature.icon(feature))
    }

    /**
     * Uses the resource as given and skips the DesignFeature lookup, so this overload cannot throw
     * DesignFeatureNotFound.
     */
    fun setup(@DrawableRes icon: Int) {
        binding.designFeatureIcon.setImageResource(icon)
    }
}
