/*
 * Geometric and statistical helpers: a spherical centroid of coordinates, great-circle distance in
 * km on a sphere of radius 6371.0088, medians of Double and Long lists, and cosine similarity of
 * float vectors. The centroid and distance functions work in radians through the two conversion
 * extensions at the end.
 */
package de.obberix.calvin.internal

import de.obberix.calvin.data.Coordinate
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Returns null for an empty list and the single point unchanged; otherwise it converts each point
 * to cartesian x, y, z, averages them and converts the mean back to latitude and longitude.
 */
fun List<Coordinate>.centroid(): Coordinate? {
    if (isEmpty()) return null
    if (size == 1) return first()
    // Mean of the points as cartesian coordinates on a sphere with the mean earth radius in km
    val meanPoint = fold(Triple(0.0, 0.0, 0.0)) { sumPoint, (lat, lon) ->
        val latRadians = lat.toRadians()
        val lonRadians = lon.toRadians()
        sumPoint.copy(
            first = sumPoint.first + cos(latRadians) * 6371.0088 * cos(lonRadians),
            second = sumPoint.second + cos(latRadians) * 6371.0088 * sin(lonRadians),
            third = sumPoint.third + sin(latRadians) * 6371.0088
        )
    }.let { (x, y, z) ->
        Triple(x / size, y / size, z / size)
    }
    val (x, y, z) = meanPoint
    // atan2 keeps the quadrant of the mean point, so longitudes on either side of ±180 average
    // correctly.
    return Coordinate(
        asin(z / 6371.0088).toDegrees(),
        atan2(y, x).toDegrees()
    )
}

/**
 * Example: from (0, 0) to (0, 1), dLon is about 0.017453 rad, the root term is sin(0.0087266),
 * about 0.0087266, and 2 × 6371.0088 × that is about 111.2 km.
 */
fun haversine(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLat = (lat2 - lat1).toRadians()
    val dLon = (lon2 - lon1).toRadians()
    val lat1Rad = lat1.toRadians()
    val lat2Rad = lat2.toRadians()

    return 2 * 6371.0088 * asin(
        sqrt(sin(dLat / 2).pow(2) + cos(lat1Rad) * cos(lat2Rad) * sin(dLon / 2).pow(2))
    )
}

fun haversine(p1: Coordinate, p2: Coordinate) = haversine(p1.lat, p1.lon, p2.lat, p2.lon)

/**
 * Sorts a copy; an even size averages the two middle values, e.g. [7, 1, 5, 3] gives (3 + 5) / 2 =
 * 4.0.
 */
fun List<Double>.median(): Double? {
    return when {
        isEmpty() -> null
        else -> {
            val sortedList = sorted()
            if (sortedList.size % 2 == 0)
                ((sortedList[(sortedList.size - 1) / 2] + sortedList[(sortedList.size) / 2]) / 2)
            else
                sortedList[sortedList.size / 2]
        }
    }
}


/**
 * Same as the Double version, but the average uses integer division, so [1, 2] gives 1.
 */
fun List<Long>.median(): Long? {
    return when {
        isEmpty() -> null
        else -> {
            val sortedList = sorted()
            if (sortedList.size % 2 == 0)
                ((sortedList[(sortedList.size - 1) / 2] + sortedList[(sortedList.size) / 2]) / 2)
            else
                sortedList[sortedList.size / 2]
        }
    }
}

/**
 * Different sizes throw IllegalArgumentException; an all-zero vector gives 0.0 / 0.0, which is
 * NaN.
 */
fun cosineSimilarity(a: List<Float>, b: List<Float>): Double {
    require(a.size == b.size) { "Can't calculate cosine similarity of different vector sizes" }
    var dotProduct = 0.0
    var normA = 0.0
    var normB = 0.0
    for (i in a.indices) {
        dotProduct += a[i] * b[i]
        normA += a[i].pow(2)
        normB += b[i].pow(2)
    }
    return dotProduct / (sqrt(normA) * sqrt(normB))
}

fun Double.toRadians() = this * (PI / 180.0)
fun Double.toDegrees() = this * (180.0 / PI)
