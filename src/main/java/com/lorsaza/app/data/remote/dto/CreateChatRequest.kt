/*
 * Serializable body listing chat members; name is optional and isGroup defaults to false.
 */
package com.lorsaza.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateChatRequest(
    val memberIds: List<String>,
    val name: String? = null,
    val isGroup: Boolean = false
)
