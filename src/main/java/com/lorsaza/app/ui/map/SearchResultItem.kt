package com.lorsaza.app.ui.map

/**
 * Data class, so two results with identical fields compare equal.
 */
data class SearchResultItem(
    val name: String,
    val address: String,
    val lat: Double,
    val lon: Double
)
