package de.obberix.calvin.data

/** Minimal GeoHash implementation backed by a single [value] with an embedded precision tag. */
@JvmInline
value class Geohash(val value: Long) {
    /** Encodes a latitude/longitude pair using the provided [precision] (between 1 and 12). */
    constructor(lat: Double, lon: Double, precision: Int = 12) : this(encode(lat, lon, precision))

    data class Decoded(val lat: Double, val lon: Double, val latError: Double, val lonError: Double)

    /** GeoHash of the neighbouring geohash tile exactly to the north. */
    val north get() = shift(east = 0, north = 1)

    /** GeoHash of the neighbouring geohash tile towards the north-east. */
    val northeast get() = shift(east = 1, north = 1)

    /** GeoHash of the neighbouring geohash tile exactly to the east. */
    val east get() = shift(east = 1, north = 0)

    /** GeoHash of the neighbouring geohash tile towards the south-east. */
    val southeast get() = shift(east = 1, north = -1)

    /** GeoHash of the neighbouring geohash tile exactly to the south. */
    val south get() = shift(east = 0, north = -1)

    /** GeoHash of the neighbouring geohash tile towards the south-west. */
    val southwest get() = shift(east = -1, north = -1)

    /** GeoHash of the neighbouring geohash tile exactly to the west. */
    val west get() = shift(east = -1, north = 0)

    /** GeoHash of the neighbouring geohash tile towards the north-west. */
    val northwest get() = shift(east = -1, north = 1)

    /**
     * The tag bit sits just above the data bits, so its index equals the data bit count, e.g. 60
     * for precision 12.
     */
    private fun precessionBits() = precessionInBits(value)

    /** Moves this geohash by the given number of tiles to the east and to the north. */
    private fun shift(east: Long, north: Long): Geohash {
        val precessionBits = precessionBits()
        // Depending on the parity of the precision, latitude sits on the lower or the upper interleaved bits
        val evenBits = (precessionBits and 1) == 0
        val deltaLower = if (evenBits) north else east
        val deltaUpper = if (evenBits) east else north
        // Upper holds the odd bit positions and lower the even ones; each is unpacked, moved by
        // whole tiles and spread back out.
        val upper = widen(unwiden(value shr 1) + deltaUpper) shl 1
        val lower = widen(unwiden(value) + deltaLower)
        val shifted = lower or upper
        // Clearing everything from the tag upwards drops carries, borrows and the old tag, so a
        // move past the grid edge wraps around to the opposite side.
        val data = (shifted and (-1L shl precessionBits).inv()) or precisionTag(precessionBits)
        return Geohash(data)
    }

    /** Decodes this geohash into a latitude/longitude pair. */
    fun toLatLon(): Pair<Double, Double> {
        val (lat, lon) = decode(value)
        return lat to lon
    }

    /** The eight surrounding tiles, optionally followed by this tile. */
    fun neighbourhood(includeSelf: Boolean = true): List<Geohash> {
        val neighbourhood = listOf(
            north,
            northeast,
            east,
            southeast,
            south,
            southwest,
            west,
            northwest
        )
        // When included, this tile comes last.
        return if (includeSelf) neighbourhood + this else neighbourhood
    }

    companion object {
        /** Encodes a latitude/longitude pair using the provided [precision] (between 1 and 12). */
        private fun encode(lat: Double, lon: Double, precision: Int): Long {
            // Twelve characters give 60 data bits, which still fit below the tag bit and bit 62.
            require(precision <= 12) { "Precession should be lower or equals 12" }
            require(precision >= 1) { "Precession should be greater or equals 1" }

            val precessionBits = precision * 5
            // Maps -90..90 onto a 31-bit fraction of the range, as longitude does below over
            // -180..180.
            val latTurnsAsUInt = ((((lat + 90.0) * 0x80000000L / 180.0).toLong()) and 0x7FFFFFFFL)
            // The right shift puts latitude on the odd positions, leaving the top bit 60 to
            // longitude as the first geohash bit.
            val latBits = widen(latTurnsAsUInt) shr 1
            val lonTurnsAsUInt = ((((lon + 180.0) * 0x80000000L / 360.0).toLong()) and 0x7FFFFFFFL)
            val lonBits = widen(lonTurnsAsUInt)
            val combined = latBits or lonBits
            // Keeps only the top precessionBits bits, e.g. precision 12 gives 60 bits and a shift
            // of 1.
            return (combined shr (61 - precessionBits)) or precisionTag(precessionBits)
        }

        /** Decodes the [value] into the centre of its tile and the tile's half extents. */
        private fun decode(value: Long): Decoded {
            val precessionBits = precessionInBits(value)
            // Realigns the data to the top as in encode; the tag lands on bit 61 and is dropped by
            // the masks below.
            val v = value shl (61 - precessionBits)
            val latTurns = (unwiden(v shr 1) and 0x3FFF_FFFFL).toDouble() / 0x40000000
            val lat = latTurns * 180 - 90
            val lonTurns = (unwiden(v) and 0x7FFFFFFFL).toDouble() / 0x80000000
            val lon = lonTurns * 360 - 180

            // Computes a power of 0.5 by repeated squaring over the bits of the precision
            var factor = if ((precessionBits and 32) != 0) 0.25 else 1.0
            if ((precessionBits and 16) != 0) factor *= 0.5
            factor *= factor
            if ((precessionBits and 8) != 0) factor *= 0.5
            factor *= factor
            if ((precessionBits and 4) != 0) factor *= 0.5
            factor *= factor
            if ((precessionBits and 2) != 0) factor *= 0.5

            // factor ends as 2^-floor(bits/2): precision 1 gives 5 bits, factor 0.25 and half
            // extents of 22.5 degrees on both axes.
            val latError = factor * 90
            // An odd bit count gives longitude one bit more than latitude, so its half extent uses
            // 90 instead of 180.
            val lonError = factor * (if ((precessionBits and 1) != 0) 90 else 180)

            // The unpacked values are the tile's lower corner; adding the half extents gives its
            // centre.
            return Decoded(lat + latError, lon + lonError, latError = latError, lonError = lonError)
        }

        /** Determines the number of relevant precession bits from the precision tag in [value]. */
        private fun precessionInBits(value: Long): Int {
            var ret = 0
            // Bits 62 and 63 are cleared so that the highest remaining set bit is the precision
            // tag.
            val startBit = (value and 0x3FFFFFFF_FFFFFFFFL)
            var bit = 32
            // Binary search over six bit positions for the index of that highest set bit.
            while (bit != 0) {
                val p = ret or bit
                val mask = (-1L shl p).inv()
                if ((startBit and mask) != startBit) ret = p
                bit = bit.shr(1)
            }
            return ret
        }

        /**
         * Encodes a 30-bit value into 60 bits by spreading the bits out so that each of the original bits is followed
         * by a bit of value 0
         */
        private fun widen(input: Long): Long {
            var data = input
            data = (data or (data shl 16)) and 0x0000FFFF0000FFFF
            data = (data or (data shl 8)) and 0x00FF00FF00FF00FF
            data = (data or (data shl 4)) and 0x0F0F0F0F0F0F0F0F
            data = (data or (data shl 2)) and 0x3333333333333333
            data = (data or (data shl 1)) and 0x5555555555555555
            return data
        }

        /**
         * Decodes a 60 bit value into a 30-bit value by removing every second bit of the original one (think [widen]).
         */
        private fun unwiden(input: Long): Long {
            var data = input
            data = data and 0x5555555555555555
            data = data xor (data shr 1)
            data = data and 0x3333333333333333
            data = data xor (data shr 2)
            data = data and 0x0F0F0F0F0F0F0F0F
            data = data xor (data shr 4)
            data = data and 0x00FF00FF00FF00FF
            data = data xor (data shr 8)
            data = data and 0x0000FFFF0000FFFF
            data = data xor (data shr 16)
            data = data and 0x00000000FFFFFFFF
            return data
        }

        /** Generates the precession tag for a given [precession] */
        private fun precisionTag(precession: Int): Long {
            // The single bit just above the data marks its length; bit 62 is always set and
            // ignored when reading the length back.
            return (1L shl precession) or 0x4000000000000000L
        }
    }
}
