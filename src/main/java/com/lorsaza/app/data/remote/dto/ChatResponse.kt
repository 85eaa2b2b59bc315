/*
 * Serializable chat summary that nests its latest message and members as response objects.
 */
package com.lorsaza.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Only id is required; absent fields decode to these defaults.
 */
@Serializable
data class ChatResponse(
    val id: String,
    val name: String? = null,
    val isGroup: Boolean = false,
    val avatarUrl: String? = null,
    val lastMessage: MessageResponse? = null,
    val unreadCount: Int = 0,
    val members: List<UserResponse> = emptyList(),
)
