/*
 * Pairs latitude and longitude as one map point.
 */
package com.lorsaza.app.ui.map

data class MapLatLon(val lat: Double, val lon: Double)
