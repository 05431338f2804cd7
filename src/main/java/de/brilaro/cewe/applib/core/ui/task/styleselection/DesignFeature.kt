/*
 * Maps design-feature identifiers to the drawable and string resources used to show them in the
 * style selection UI. Each String overload first converts the name with
 * FeaturesOnlineAssets.fromString and then uses the enum overload. Anything without a mapping ends
 * in a DesignFeatureNotFound that carries the feature name.
 */
package de.brilaro.cewe.applib.core.ui.task.styleselection

import de.brilaro.cewe.applib.core.R
import de.brilaro.ds.onlineassets.FeaturesOnlineAssets

class DesignFeature {
    /**
     * The feature name is kept as a mutable field and is also passed as the exception message.
     */
    class DesignFeatureNotFound(var feature: String) : Exception(feature)

    companion object {
        @JvmStatic
        @Throws(DesignFeatureNotFound::class)
        fun icon(feature: String): Int {
            // When fromString yields null, the elvis throws with the raw input string. The enum
            // overload returns a non-null Int, so only a failed lookup reaches the throw.
            return FeaturesOnlineAssets.fromString(feature)?.let { icon(it) } ?: throw DesignFeatureNotFound(feature)
        }

        @JvmStatic
        @Throws(DesignFeatureNotFound::class)
        fun icon(feature: FeaturesOnlineAssets): Int {
            // Only MULTICOLOR, CUSTOMIZABLE_BIRTHDAY_NUMBER and TEST_STATUS have icons; every
            // other enum value throws with its enum name.
            return when (feature) {
                FeaturesOnlineAssets.MULTICOLOR -> R.drawable.ic_legend_multicolor
                FeaturesOnlineAssets.CUSTOMIZABLE_BIRTHDAY_NUMBER -> R.drawable.ic_legend_birthday
                FeaturesOnlineAssets.TEST_STATUS -> R.drawable.ic_feature_test
                else -> throw DesignFeatureNotFound(feature.name)
            }
        }

        @JvmStatic
        @Throws(DesignFeatureNotFound::class)
        fun text(feature: String): Int {
            return FeaturesOnlineAssets.fromString(feature)?.let { text(it) } ?: throw DesignFeatureNotFound(feature)
        }

        @JvmStatic
        @Throws(DesignFeatureNotFound::class)
        fun text(feature: FeaturesOnlineAssets): Int {
            // Covers the same three features as the icon mapping, so any feature with an icon also
            // has a text.
            return when (feature) {
                FeaturesOnlineAssets.MULTICOLOR -> R.string.cewe_dlp_feature_multicolor
                FeaturesOnlineAssets.CUSTOMIZABLE_BIRTHDAY_NUMBER -> R.string.cewe_dlp_feature_variable_birthday_numbers
                FeaturesOnlineAssets.TEST_STATUS -> R.string.cewe_dlp_feature_test
                else -> throw DesignFeatureNotFound(feature.name)
            }
        }
    }
}
