/*
 * Groups access and refresh token strings, a user id, and profile-complete and admin flags into
 * one kotlinx-serializable value.
 */
package com.lorsaza.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val accessToken: String,
    val refreshToken: String,
    val userId: String,
    val isProfileComplete: Boolean,
    val isAdmin: Boolean
)
