package com.lorsaza.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Profile fields an admin may change for a user (PUT admin/users/{id}).
 */
@Serializable
data class AdminUpdateUserRequest(
    val rank: String? = null,
    val lastName: String? = null,
    val firstName: String? = null,
    val patronymic: String? = null,
    val birthDate: String? = null,
    val unit: String? = null,
    val position: String? = null,
    val phone: String? = null
)
