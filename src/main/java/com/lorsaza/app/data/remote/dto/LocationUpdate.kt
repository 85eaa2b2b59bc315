/*
 * Carries a latitude and longitude pair as Doubles, serializable by kotlinx.
 */
package com.lorsaza.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class LocationUpdate(
    val latitude: Double,
    val longitude: Double
)
