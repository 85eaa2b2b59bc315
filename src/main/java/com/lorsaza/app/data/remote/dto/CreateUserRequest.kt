/*
 * Holds a callsign and password as a kotlinx-serializable request body for creating a user.
 */
package com.lorsaza.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateUserRequest(
    val callsign: String,
    val password: String,
)
