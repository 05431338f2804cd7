package de.obberix.calvin.data

/** A great-circle distance in kilometres. */
typealias Distance = Double
