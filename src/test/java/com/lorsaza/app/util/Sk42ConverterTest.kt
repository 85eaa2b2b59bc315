package com.lorsaza.app.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class Sk42ConverterTest {
    /**
     * Reference from PROJ 9.1.1 (Debian's proj-bin), not from this code:
     * `echo "6200000 7400000" | cs2cs -d 8 EPSG:28407 EPSG:4326` -> `55.91177677 37.39895561`.
     * EPSG:28407 is Pulkovo 1942 (SK-42) / Gauss-Kruger zone 7: x northing, y easting with the zone
     * prefix, metres, as Sk42Converter takes them; PROJ used "Pulkovo 1942 to WGS 84 (20)" (seven
     * parameters, 3 m). Sk42Converter shifts by three translations only, about 10 m apart from that
     * here, so the tolerance is 2e-4° (22 m north-south, 12 m east-west).
     */
    @Test
    fun zone7PointMatchesProj() {
        val (lat, lon) = Sk42Converter.sk42ToWgs84(6_200_000.0, 7_400_000.0)!!
        assertEquals(55.91177677, lat, 2e-4)
        assertEquals(37.39895561, lon, 2e-4)
    }

    @Test
    fun eastingWithoutZoneGivesNull() {
        assertNull(Sk42Converter.sk42ToWgs84(6_200_000.0, 400_000.0))
    }
}
