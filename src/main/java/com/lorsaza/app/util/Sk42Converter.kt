/*
 * Converts Gauss–Krüger plane coordinates to latitude and longitude in degrees in two stages. The
 * first is an inverse projection onto the Krassovsky ellipsoid. The second is a datum shift to
 * WGS-84 through geocentric Cartesian coordinates. x is the northing, and y is the easting, whose
 * millions carry the zone number.
 */
package com.lorsaza.app.util

/** Преобразование плоских координат СК-42 (Гаусс–Крюгер) в широту/долготу WGS-84 */
object Sk42Converter {

    /**
     * Returns (latitude, longitude) in degrees. Returns null for zone 0 or if any step throws.
     */
    fun sk42ToWgs84(x: Double, y: Double): Pair<Double, Double>? {
        return try {
            val a = 6378245.0
            val e2 = 0.0066934216

            // Example: y = 7 412 000 gives zone 7, central meridian 7·6−3 = 39°, and yAdj = 7 412
            // 000 − 7 500 000 = −88 000 m, west of that meridian.
            val zone = (y / 1_000_000).toInt()
            // Any y with magnitude under 1 000 000 truncates to zone 0 and gives null.
            if (zone == 0) return null
            val l0 = zone * 6 - 3                           // центральный меридиан
            val l0Rad = l0 * Math.PI / 180.0
            val yAdj = y - (zone * 1_000_000 + 500_000)

            // A first latitude estimate in radians, found by dividing the northing by a fixed
            // length in metres.
            val beta = x / 6_367_558.4968

            // Footpoint latitude on the Krassovsky ellipsoid: a series in cos²β times sinβ·cosβ.
            val cos2 = Math.cos(beta) * Math.cos(beta)
            val footpointSeries = (50_221_746.0 + (293_622.0 + (2_350.0 + 22.0 * cos2) * cos2) * cos2) *
                        Math.sin(beta) * Math.cos(beta)
            val b0 = beta + footpointSeries * 1e-10

            val cosB0 = Math.cos(b0); val sinB0 = Math.sin(b0)
            val N     = a / Math.sqrt(1 - e2 * sinB0 * sinB0)
            val eta   = Math.sqrt((e2 / (1 - e2)) * cosB0 * cosB0)
            val tanB0 = Math.tan(b0)

            // q is the easting offset over the prime-vertical radius N. The latitude and longitude
            // series below are power series in q.
            val q = yAdj / N
            val bSk42 = b0 - (1 + eta * eta) * tanB0 / 2 * q * q *
                        (1 - q * q / 12 * (3 * tanB0 * tanB0 + 5 + eta * eta
                            - 9 * eta * eta * tanB0 * tanB0 - 4 * eta * eta * eta * eta))
            val lSk42 = l0Rad + 1.0 / cosB0 * q * (1 - q * q / 6 * (2 * tanB0 * tanB0 + 1 + eta * eta) +
                        q * q * q * q / 120 * (5 + 28 * tanB0 * tanB0 +
                        24 * tanB0 * tanB0 * tanB0 * tanB0 + 6 * eta * eta + 8 * eta * eta * tanB0 * tanB0))

            val dx = 23.92; val dy = -141.27; val dz = -80.9
            val aWgs = 6_378_137.0; val e2Wgs = 0.00669437999014

            // Geodetic to geocentric on the Krassovsky ellipsoid at zero height; then the fixed
            // shift dx, dy, dz in metres is added per axis.
            val nSk42 = a / Math.sqrt(1 - Math.sin(bSk42) * e2 * Math.sin(bSk42))
            val xN = nSk42 * Math.cos(bSk42) * Math.cos(lSk42)
            val yN = nSk42 * Math.cos(bSk42) * Math.sin(lSk42)
            val zN = (1 - e2) * nSk42 * Math.sin(bSk42)
            val xW = xN + dx; val yW = yN + dy; val zW = zN + dz

            val p = Math.sqrt(xW * xW + yW * yW)
            // The start value ignores height; five fixed-point passes then refine the latitude.
            // Longitude needs no iteration, and height is not returned.
            var bWgs = Math.atan2(zW, p * (1 - e2Wgs))
            repeat(5) {
                val s = Math.sin(bWgs)
                val nr = aWgs / Math.sqrt(1 - e2Wgs * s * s)
                bWgs = Math.atan2(zW + nr * e2Wgs * s, p)
            }
            val lWgs = Math.atan2(yW, xW)
            Pair(bWgs * 180.0 / Math.PI, 180.0 * lWgs / Math.PI)
        } catch (_: Exception) { null }
    }
}
