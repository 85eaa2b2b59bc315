package com.lorsaza.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Réponse d'impersonation : les tokens et l'identité de la session cible.
 */
@Serializable
data class ImpersonateResponse(
    val accessToken: String,
    val refreshToken: String,
    val userId: String,
    val callsign: String,
)
