/*
 * Holds one serializable message record in which only type is required, every other field may be
 * null, and messageType defaults to "text".
 */
package com.lorsaza.app.data.remote

import kotlinx.serialization.Serializable

/**
 * When a field is missing from the input, decoding fills in its default, so a payload that has
 * only type still parses.
 */
@Serializable
data class WsMessage(
    val type: String,
    val chatId: String? = null,
    val senderId: String? = null,
    val senderCallsign: String? = null,
    val content: String? = null,
    val messageType: String? = "text",
    val fileUrl: String? = null,
    val messageId: String? = null,
    val replyTo: String? = null,
    val timestamp: String? = null
)
