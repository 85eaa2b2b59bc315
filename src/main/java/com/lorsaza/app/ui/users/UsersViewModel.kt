/*
 * Keeps one UsersState flow for the users screen and reloads the user list from ChatRepository
 * whenever the search text or a filter changes. Each setter first copies its new value into the
 * state and then calls loadUsers, which reads the filters back from that state, so these two steps
 * must stay in this order. Only the newest load can write its answer, because each call cancels
 * the previous job. startChat hands the new chat id to a callback instead of storing it.
 */
package com.lorsaza.app.ui.users

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorsaza.app.data.repository.ApiResult
import com.lorsaza.app.data.repository.ChatRepository
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class UsersViewModel @Inject constructor(
    private val chatRepository: ChatRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(UsersState())
    val state: StateFlow<UsersState> = _state.asStateFlow()

    init { loadUsers() }

    private var loadJob: Job? = null

    fun loadUsers() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // isLoading is set before the snapshot s is taken, and s supplies every filter value
            // sent in the request.
            _state.value = _state.value.copy(isLoading = true)
            val s = _state.value
            // ensureActive throws if this job was cancelled while getUsers ran, so a superseded
            // response is dropped. A blank query is sent as null, meaning no search. On error, the
            // previous users list is kept beside the message.
            when (val result = chatRepository.getUsers(
                rank = s.selectedRank,
                unit = s.selectedUnit,
                position = s.selectedPosition,
                search = s.searchQuery.ifBlank { null },
            ).also { ensureActive() }) {
                is ApiResult.Success -> _state.value = _state.value.copy(
                    isLoading = false, users = result.data, error = null,
                )
                is ApiResult.Error -> _state.value = _state.value.copy(
                    isLoading = false, error = result.message,
                )
            }
        }
    }

    /**
     * Each change, including every keystroke, starts a new request; an earlier one still running
     * is cancelled, so its answer never replaces a newer one.
     */
    fun onSearchChanged(q: String) {
        _state.value = _state.value.copy(searchQuery = q)
        loadUsers()
    }

    fun onRankFilter(rank: String?) {
        _state.value = _state.value.copy(selectedRank = rank)
        loadUsers()
    }

    fun onUnitFilter(unit: String?) {
        _state.value = _state.value.copy(selectedUnit = unit)
        loadUsers()
    }

    fun onPositionFilter(pos: String?) {
        _state.value = _state.value.copy(selectedPosition = pos)
        loadUsers()
    }

    fun toggleFilters() {
        _state.value = _state.value.copy(showFilters = !_state.value.showFilters)
    }

    /**
     * Creates a direct chat with [userId] and passes the new chat's id to [onCreated]; a failure
     * is shown through error.
     */
    fun startChat(userId: String, onCreated: (String) -> Unit) {
        viewModelScope.launch {
            // This job is separate from loadJob, so reloading the list does not cancel a chat
            // being created.
            when (val result = chatRepository.createChat(listOf(userId))) {
                is ApiResult.Success -> onCreated(result.data.id)
                is ApiResult.Error -> _state.value = _state.value.copy(error = result.message)
            }
        }
    }

    fun clearFilters() {
        // The search query is kept, so the reload still applies it.
        _state.value = _state.value.copy(
            selectedRank = null, selectedUnit = null, selectedPosition = null,
        )
        loadUsers()
    }
}
