package com.lorsaza.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Answer to an avatar upload: the address of the stored image.
 */
@Serializable
data class AvatarResponse(
    val avatarUrl: String
)
