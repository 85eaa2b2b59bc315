package com.lorsaza.app.ui.chat

import com.lorsaza.app.data.remote.dto.MessageResponse

/**
 * Снимок экрана чата. messages идут от старых к новым: живые сообщения добавляются в конец.
 */
data class ChatState(
    val chatId: String = "",
    val messages: List<MessageResponse> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val isGroup: Boolean = false,
    val isOnline: Boolean = false,
    val lastSeen: String? = null,
    val inputText: String = "",
    val isSending: Boolean = false,
    val replyToMessage: MessageResponse? = null
)
