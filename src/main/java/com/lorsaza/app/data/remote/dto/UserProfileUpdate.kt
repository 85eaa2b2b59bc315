/*
 * Carries the profile fields sent in an update, encoded and decoded by kotlinx.serialization.
 */
package com.lorsaza.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every field except showLocation must be supplied; showLocation falls back to false when omitted.
 */
@Serializable
data class UserProfileUpdate(
    val rank: String,
    val lastName: String,
    val firstName: String,
    val patronymic: String,
    val birthDate: String,
    val unit: String,
    val position: String,
    val phone: String,
    val showLocation: Boolean = false
)
