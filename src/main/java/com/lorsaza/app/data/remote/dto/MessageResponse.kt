/*
 * Holds one chat message received from the remote side, decoded from a payload by
 * kotlinx.serialization.
 */
package com.lorsaza.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless id, chatId, senderId and createdAt are present; every other field falls
 * back to its default.
 */
@Serializable
data class MessageResponse(
    val id: String,
    val chatId: String,
    val senderId: String,
    val senderCallsign: String? = null,
    val content: String? = null,
    val messageType: String = "text",
    val fileUrl: String? = null,
    val replyTo: String? = null,
    val isRead: Boolean = false,
    val createdAt: String
)
