/*
 * Holds one user record as the server sends it to administrators, decoded from JSON through
 * kotlinx.serialization.
 */
package com.lorsaza.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * When decoding, only id and callsign must be present; any other missing key takes its default,
 * which is null for text fields and false for the flags.
 */
@Serializable
data class AdminUserResponse(
    val id: String,
    val callsign: String,
    val rank: String? = null,
    val lastName: String? = null,
    val firstName: String? = null,
    val patronymic: String? = null,
    val birthDate: String? = null,
    val unit: String? = null,
    val position: String? = null,
    val phone: String? = null,
    val avatarUrl: String? = null,
    val isAdmin: Boolean = false,
    val isProfileComplete: Boolean = false,
    val isOnline: Boolean = false,
    val lastSeen: String? = null,
    val showLocation: Boolean = false,
    val createdAt: String? = null
)
