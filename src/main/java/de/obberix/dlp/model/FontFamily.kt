/*
 * Serializable record of a font family with its styles and languages, optionally chained to an
 * alternative family. Equality and hashing use all four fields and follow the alternative chain,
 * so two families match only when their whole fallback chains match.
 */
package de.obberix.dlp.model

import kotlinx.serialization.Serializable

@Serializable
class FontFamily(
    val family: String,
    val styles: List<String>,
    val languages: List<String>,
    val alternative: FontFamily?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as FontFamily
        if (family != other.family) return false
        if (styles != other.styles) return false
        if (languages != other.languages) return false
        if (alternative != other.alternative) return false
        return true
    }

    override fun hashCode(): Int {
        var result = family.hashCode()
        result = 31 * result + styles.hashCode()
        result = 31 * result + languages.hashCode()
        // A null alternative adds 0, so two families without one still hash alike, as equals
        // requires.
        result = 31 * result + (alternative?.hashCode() ?: 0)
        return result
    }
}
