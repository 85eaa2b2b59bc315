/*
 * Carries one user's reported map position, callsign and status, decoded with
 * kotlinx.serialization.
 */
package com.lorsaza.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Absent avatarUrl decodes to null and absent isOnline to true; every other field must be present.
 */
@Serializable
data class UserLocationResponse(
    val userId: String,
    val callsign: String,
    val avatarUrl: String? = null,
    val latitude: Double,
    val longitude: Double,
    val updatedAt: String,
    val isOnline: Boolean = true,
)
