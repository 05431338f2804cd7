/*
 * Treats an asset as convenience only when confidence is strictly above 0.7, so exactly 0.7 is
 * not.
 */
package de.obberix.calvin.data

val ConvenienceClassification.isConvenience: Boolean
    get() = confidence > 0.7f
