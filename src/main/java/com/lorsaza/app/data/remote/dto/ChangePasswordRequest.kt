/*
 * Serializable request body carrying the old and new password for a change.
 */
package com.lorsaza.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordRequest(
    val oldPassword: String,
    val newPassword: String,
)
