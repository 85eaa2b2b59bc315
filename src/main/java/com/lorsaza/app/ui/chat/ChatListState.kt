/*
 * Immutable snapshot of the chat list screen: loaded chats, loading flag, last error text and
 * current search text.
 */
package com.lorsaza.app.ui.chat

import com.lorsaza.app.data.remote.dto.ChatResponse

data class ChatListState(
    val chats: List<ChatResponse> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val searchQuery: String = ""
)
