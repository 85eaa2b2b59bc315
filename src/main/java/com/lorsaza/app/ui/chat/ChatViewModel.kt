/*
 * Runs one chat screen: it loads the chat's message history, the chat's group flag and the other
 * member's presence, then merges live WebSocket events into one ChatState flow for the UI to
 * observe. All three loaders start from init in viewModelScope and run concurrently, and each
 * update is a copy of the current state value, so it keeps the fields set elsewhere. Text messages
 * go out over the socket and over REST, while voice and media go only over REST. Failures show up
 * in the state's error field.
 */
package com.lorsaza.app.ui.chat

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorsaza.app.data.local.TokenManager
import com.lorsaza.app.data.remote.WebSocketManager
import com.lorsaza.app.data.remote.WsMessage
import com.lorsaza.app.data.remote.dto.MessageResponse
import com.lorsaza.app.data.repository.ApiResult
import com.lorsaza.app.data.repository.ChatRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChatViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val chatRepository: ChatRepository,
    private val webSocketManager: WebSocketManager,
    private val tokenManager: TokenManager
) : ViewModel() {

    /**
     * A missing "chatId" argument gives an empty id, and every request, event filter and send
     * below still runs with that id.
     */
    private val chatId: String = savedStateHandle["chatId"] ?: ""

    private val _state = MutableStateFlow(ChatState(chatId = chatId))
    val state: StateFlow<ChatState> = _state.asStateFlow()

    /**
     * Read once at construction; loadChatInfo uses it to tell the other member apart from the
     * current user.
     */
    val currentUserId: String? = tokenManager.getUserId()

    /** The other member of a direct chat; presence events of anyone else are not this chat's. */
    private var otherUserId: String? = null

    /**
     * The three calls only launch coroutines, so their results can land in any order.
     */
    init {
        loadMessages()
        loadChatInfo()
        observeRealTimeMessages()
    }

    /** The group flag and the other person's presence come with the chat itself. */
    private fun loadChatInfo() {
        viewModelScope.launch {
            // The whole chat list is fetched and this chat is found by id. On an error or no match
            // the coroutine returns early, which leaves isGroup false and the presence fields at
            // their defaults.
            val chat = (chatRepository.getChats() as? ApiResult.Success)?.data?.find { it.id == chatId }
                ?: return@launch
            // The other member is the first one whose id differs from the current user. In a group
            // chat this is just some member, but presence events are ignored for groups anyway.
            val other = chat.members.firstOrNull { it.id != currentUserId }
            otherUserId = other?.id
            _state.value = _state.value.copy(
                isGroup = chat.isGroup,
                isOnline = other?.isOnline == true,
                lastSeen = other?.lastSeen
            )
        }
    }

    private fun loadMessages() {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true)
            when (val result = chatRepository.getMessages(chatId)) {
                is ApiResult.Success -> {
                    // History is stored in the reverse of the order the repository returns, so
                    // live messages appended later go at the end of the list.
                    _state.value = _state.value.copy(
                        messages = result.data.reversed(),
                        isLoading = false
                    )
                }
                is ApiResult.Error -> {
                    _state.value = _state.value.copy(
                        isLoading = false,
                        error = result.message
                    )
                }
            }
        }
    }

    private fun observeRealTimeMessages() {
        viewModelScope.launch {
            webSocketManager.incomingMessages.collect { wsMsg ->
                when (wsMsg.type) {
                    "message" -> {
                        // Events for other chats are dropped. Missing fields fall back to empty
                        // strings or to the "text" type, and the message starts as unread.
                        if (wsMsg.chatId == chatId) {
                            val msg = MessageResponse(
                                id = wsMsg.messageId ?: "",
                                chatId = wsMsg.chatId ?: "",
                                senderId = wsMsg.senderId ?: "",
                                senderCallsign = wsMsg.senderCallsign,
                                content = wsMsg.content,
                                messageType = wsMsg.messageType ?: "text",
                                fileUrl = wsMsg.fileUrl,
                                replyTo = wsMsg.replyTo,
                                isRead = false,
                                createdAt = wsMsg.timestamp ?: ""
                            )
                            _state.value = _state.value.copy(
                                messages = _state.value.messages + msg
                            )
                            // Every message appended here is reported as read at once, whoever
                            // sent it. If the event had no message id, the id sent is empty.
                            webSocketManager.sendRead(chatId, msg.id)
                        }
                    }
                    "online" -> {
                        // Presence counts only in a direct chat and only for the other member, and
                        // it needs otherUserId to have been set by loadChatInfo.
                        if (!_state.value.isGroup && wsMsg.senderId == otherUserId) {
                            _state.value = _state.value.copy(isOnline = true)
                        }
                    }
                    "offline" -> {
                        if (!_state.value.isGroup && wsMsg.senderId == otherUserId) {
                            // Going offline also records the event's timestamp as lastSeen.
                            _state.value = _state.value.copy(
                                isOnline = false,
                                lastSeen = wsMsg.timestamp
                            )
                        }
                    }
                }
            }
        }
    }

    fun onInputChanged(text: String) {
        // Each text change launches its own typing event, one per keystroke.
        _state.value = _state.value.copy(inputText = text)
        viewModelScope.launch {
            webSocketManager.sendTyping(chatId)
        }
    }

    fun onSendMessage() {
        // Trimmed text that is blank returns before anything is launched or cleared.
        val text = _state.value.inputText.trim()
        if (text.isBlank()) return
        viewModelScope.launch {
            // The input is cleared before either send, so the field empties right away. The reply
            // target is kept until the outcome is known.
            _state.value = _state.value.copy(isSending = true, inputText = "")
            // Both sends carry the same text and reply id, read after the input was cleared.
            val replyTo = _state.value.replyToMessage?.id

            // Send via WebSocket
            webSocketManager.sendMessage(
                WsMessage(
                    type = "message",
                    chatId = chatId,
                    content = text,
                    messageType = "text",
                    replyTo = replyTo
                )
            )

            // Also send via REST
            when (val result = chatRepository.sendMessage(
                chatId = chatId,
                content = text,
                replyTo = replyTo
            )) {
                is ApiResult.Success -> {
                    // The reply is cleared only on success. After an error it stays set, so a
                    // retry still replies to the same message.
                    _state.value = _state.value.copy(isSending = false, replyToMessage = null)
                }
                is ApiResult.Error -> {
                    // The cleared text comes back unless something new was typed meanwhile.
                    _state.value = _state.value.copy(
                        isSending = false, error = result.message, inputText = _state.value.inputText.ifEmpty { text }
                    )
                }
            }
        }
    }

    fun onReplyTo(message: MessageResponse) {
        _state.value = _state.value.copy(replyToMessage = message)
    }

    fun onCancelReply() {
        _state.value = _state.value.copy(replyToMessage = null)
    }

    /**
     * Voice notes go only over REST with no text. On success the state is left unchanged.
     */
    fun onSendVoice(fileUrl: String) {
        viewModelScope.launch {
            val result = chatRepository.sendMessage(
                chatId = chatId,
                content = null,
                messageType = TYPE_VOICE,
                fileUrl = fileUrl
            )
            if (result is ApiResult.Error) _state.value = _state.value.copy(error = result.message)
        }
    }

    /**
     * The type is passed through as given, with the same REST-only path as voice.
     */
    fun onSendMedia(fileUrl: String, type: String) {
        viewModelScope.launch {
            val result = chatRepository.sendMessage(
                chatId = chatId,
                content = null,
                messageType = type,
                fileUrl = fileUrl
            )
            if (result is ApiResult.Error) _state.value = _state.value.copy(error = result.message)
        }
    }
}
