package com.lorsaza.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Impersonation answer: the tokens and identity of the target session.
 */
@Serializable
data class ImpersonateResponse(
    val accessToken: String,
    val refreshToken: String,
    val userId: String,
    val callsign: String,
)
