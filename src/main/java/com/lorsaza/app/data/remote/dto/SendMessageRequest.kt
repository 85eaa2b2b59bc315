/*
 * Serializable message body where every field has a default: messageType falls back to "text" and
 * the rest to null.
 */
package com.lorsaza.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageRequest(
    val content: String? = null,
    val messageType: String = "text",
    val fileUrl: String? = null,
    val replyTo: String? = null
)
