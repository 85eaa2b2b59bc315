/*
 * Holds a task marker's id, coordinates and comment for kotlinx serialization.
 */
package com.lorsaza.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding accept input that omits any of these keys.
 */
@Serializable
data class TaskMarkerDto(
    val id: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val sk42X: Double? = null,
    val sk42Y: Double? = null,
    val comment: String? = null,
)
