/*
 * Serializable search hit made of a name, an address and a latitude/longitude pair.
 */
package com.lorsaza.app.ui.map

import kotlinx.serialization.Serializable

@Serializable
data class SearchResultItem(
    val name: String,
    val address: String,
    val lat: Double,
    val lon: Double
)
