/*
 * Declares an empty sealed class that kotlinx.serialization can serialize polymorphically.
 */
package de.obberix.calvin.data

import kotlinx.serialization.Serializable

@Serializable
sealed class FeaturePrint
