/*
 * Pairs a callsign with a password in one kotlinx-serializable value.
 */
package com.lorsaza.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val callsign: String,
    val password: String
)
