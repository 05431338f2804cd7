package de.obberix.calvin.naming.internal

/*
 * The place levels event naming weighs, from the widest to the narrowest.
 */

/** The country. */
internal val Geolocation.stateKey: String? get() = country

/** The state or province within the country. */
internal val Geolocation.regionKey: String? get() = state

/** The county or region within the state. */
internal val Geolocation.localityKey: String? get() = region

/** The city or town. */
internal val Geolocation.subLocalityKey: String? get() = city

/** The most specific name: the island, else the city. */
internal val Geolocation.featureNameKey: String? get() = island ?: city
