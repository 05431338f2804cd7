/*
 * Adds a factory on the EventNaming companion that builds an EventNamingImpl from a context and a
 * reverse-geocoder language.
 */
package de.obberix.calvin.naming

import android.content.Context
import de.obberix.calvin.naming.geocoder.ReverseGeocoderLanguage
import de.obberix.calvin.naming.internal.EventNamingImpl

fun EventNaming.Companion.create(context: Context, language: ReverseGeocoderLanguage): EventNaming =
    EventNamingImpl(context, language)
