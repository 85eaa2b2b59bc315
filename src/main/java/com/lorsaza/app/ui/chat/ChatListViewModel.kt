/*
 * Keeps chat list screen state in a StateFlow, filled from ChatRepository. On creation it loads
 * chats, connects the WebSocket and collects incoming messages, reloading the whole list for each
 * one of type "message". Search only stores the query; filtering runs on each getFilteredChats
 * call.
 */
package com.lorsaza.app.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorsaza.app.data.local.TokenManager
import com.lorsaza.app.data.remote.WebSocketManager
import com.lorsaza.app.data.remote.dto.ChatResponse
import com.lorsaza.app.data.repository.ApiResult
import com.lorsaza.app.data.repository.ChatRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChatListViewModel @Inject constructor(
    private val chatRepository: ChatRepository,
    private val webSocketManager: WebSocketManager,
    private val tokenManager: TokenManager
) : ViewModel() {

    private val _state = MutableStateFlow(ChatListState())
    val state: StateFlow<ChatListState> = _state.asStateFlow()

    val isConnected: StateFlow<Boolean> = webSocketManager.connectionState

    /**
     * The three coroutines run concurrently, so a reload triggered by a message can overlap the
     * first load; whichever finishes last sets the state.
     */
    init {
        loadChats()
        connectWebSocket()
        observeIncomingMessages()
    }

    private fun connectWebSocket() {
        viewModelScope.launch {
            webSocketManager.connect()
        }
    }

    private fun observeIncomingMessages() {
        viewModelScope.launch {
            webSocketManager.incomingMessages.collect { msg ->
                if (msg.type == "message") {
                    // Refresh chat list when new message arrives
                    loadChats()
                }
            }
        }
    }

    fun loadChats() {
        viewModelScope.launch {
            // Old chats and the old error stay in state while loading; the error is cleared only
            // on Success.
            _state.value = _state.value.copy(isLoading = true)
            when (val result = chatRepository.getChats()) {
                is ApiResult.Success -> {
                    _state.value = _state.value.copy(
                        chats = result.data,
                        isLoading = false,
                        error = null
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

    fun onSearchChanged(query: String) {
        _state.value = _state.value.copy(searchQuery = query)
    }

    /**
     * Case-insensitive match on the chat name or any member callsign; e.g. query "Ann" matches a
     * member "joanna". A null name alone never matches.
     */
    fun getFilteredChats(): List<ChatResponse> {
        val queryText = _state.value.searchQuery.lowercase()
        // Whitespace-only queries return every chat, but a query with leading spaces is matched
        // with those spaces.
        if (queryText.isBlank()) return _state.value.chats
        return _state.value.chats.filter { chat ->
            chat.name?.lowercase()?.contains(queryText) == true ||
            chat.members.any { it.callsign.lowercase().contains(queryText) }
        }
    }

    fun getCurrentUserId(): String? = tokenManager.getUserId()
}
