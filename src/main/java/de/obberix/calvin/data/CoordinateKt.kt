/*
 * Adds infix haversine distances between coordinates, and the nullable overload yields null when
 * the other coordinate is absent.
 */
package de.obberix.calvin.data

import de.obberix.calvin.internal.haversine

infix fun Coordinate.distanceTo(other: Coordinate): Distance = haversine(this, other)

infix fun Coordinate.distanceTo(coordinate: Coordinate?): Distance? {
    return if (coordinate != null) {
        haversine(this, coordinate)
    } else {
        null
    }
}
