/*
 * Holds the create-task form as one immutable state object in a StateFlow, which is replaced by a
 * copy on every change. On creation it starts two coroutines that load the caller's profile and
 * the user list, then narrows that list to assignees TaskPermissions allows. UI callbacks edit
 * fields and marker drafts, and onCreateTask validates them, converts drafts to DTOs and submits
 * through TaskRepository.
 */
package com.lorsaza.app.ui.tasks

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorsaza.app.data.remote.ApiService
import com.lorsaza.app.data.remote.dto.CreateTaskRequest
import com.lorsaza.app.data.remote.dto.TaskMarkerDto
import com.lorsaza.app.data.remote.dto.UserResponse
import com.lorsaza.app.data.repository.ApiResult
import com.lorsaza.app.data.repository.ChatRepository
import com.lorsaza.app.data.repository.TaskRepository
import com.lorsaza.app.util.Sk42Converter
import com.lorsaza.app.util.TaskPermissions
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CreateTaskViewModel @Inject constructor(
    private val taskRepository: TaskRepository,
    private val chatRepository: ChatRepository,
    private val api: ApiService
) : ViewModel() {

    /**
     * Every change reads _state.value and writes a copy, and the UI only sees the read-only view
     * below.
     */
    private val _state = MutableStateFlow(CreateTaskState())
    val state: StateFlow<CreateTaskState> = _state.asStateFlow()

    /**
     * Both loads run in parallel with no fixed order, and each calls filterAvailableUsers when it
     * finishes, so the list is filtered whichever one ends last.
     */
    init {
        loadMyProfile()
        loadAvailableUsers()
    }

    private fun loadMyProfile() {
        viewModelScope.launch {
            try {
                val r = api.getMyProfile()
                // A failed response or a swallowed exception leaves myPosition null, so the user
                // list then stays unfiltered.
                if (r.isSuccessful && r.body() != null) {
                    val me = r.body()!!
                    _state.value = _state.value.copy(myPosition = me.position, myUnit = me.unit)
                    filterAvailableUsers()
                }
            } catch (e: Exception) {}
        }
    }

    private fun loadAvailableUsers() {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoadingUsers = true)
            when (val result = chatRepository.getUsers()) {
                is ApiResult.Success -> {
                    _state.value = _state.value.copy(
                        availableUsers = result.data,
                        isLoadingUsers = false
                    )
                    // The filtered list overwrites availableUsers, so the unfiltered list is not
                    // kept.
                    filterAvailableUsers()
                }
                is ApiResult.Error -> _state.value = _state.value.copy(isLoadingUsers = false)
            }
        }
    }

    private fun filterAvailableUsers() {
        val s = _state.value
        // Without the caller's position no permission check can run, so the list stays as loaded.
        if (s.myPosition == null) return
        val filtered = s.availableUsers.filter { user ->
            TaskPermissions.canAssignTask(s.myPosition, s.myUnit, user.position, user.unit)
        }
        _state.value = s.copy(availableUsers = filtered)
    }

    fun onTitleChanged(v: String) { _state.value = _state.value.copy(title = v, titleError = null) }
    fun onDescriptionChanged(v: String) { _state.value = _state.value.copy(description = v) }
    fun onUserSelected(user: UserResponse) {
        _state.value = _state.value.copy(selectedUserId = user.id, selectedUserCallsign = user.callsign, assigneeError = null)
    }
    fun onDeadlineSelected(d: String) { _state.value = _state.value.copy(deadline = d) }
    fun onTestRemoved() { _state.value = _state.value.copy(selectedTestId = null, selectedTestTitle = null) }

    fun addMarker() {
        _state.value = _state.value.copy(markers = _state.value.markers + TaskMarkerDraft())
    }

    fun removeMarker(index: Int) {
        val list = _state.value.markers.toMutableList()
        // An out-of-range index is ignored, but the state is still replaced with an equal copy.
        if (index in list.indices) list.removeAt(index)
        _state.value = _state.value.copy(markers = list)
    }

    fun updateMarker(index: Int, draft: TaskMarkerDraft) {
        val list = _state.value.markers.toMutableList()
        if (index in list.indices) list[index] = draft
        _state.value = _state.value.copy(markers = list)
    }

    fun onCreateTask() {
        // Both checks run before returning, so every missing-field error shows at once. The
        // coroutine also submits this snapshot, so edits made after the tap are not sent.
        val s = _state.value
        var hasError = false
        if (s.title.isBlank()) { _state.value = _state.value.copy(titleError = "Введите заголовок"); hasError = true }
        if (s.selectedUserId == null) { _state.value = _state.value.copy(assigneeError = "Выберите исполнителя"); hasError = true }
        if (hasError) return

        viewModelScope.launch {
            _state.value = _state.value.copy(isCreating = true, error = null)

            val markers = s.markers.map { draft ->
                // Auto-convert SK-42 to WGS-84 if needed
                var lat = draft.latitude.toDoubleOrNull()
                var lng = draft.longitude.toDoubleOrNull()
                val sk42x = draft.sk42X.toDoubleOrNull()
                val sk42y = draft.sk42Y.toDoubleOrNull()

                // Conversion runs only when both WGS-84 fields fail to parse and both SK-42 fields
                // parse. For latitude "55.7" and an empty longitude, lat is 55.7, lng stays null
                // and nothing is converted. A null converter result also leaves both values null.
                if (lat == null && lng == null && sk42x != null && sk42y != null) {
                    val wgs = Sk42Converter.sk42ToWgs84(sk42x, sk42y)
                    if (wgs != null) {
                        lat = wgs.first
                        lng = wgs.second
                    }
                }

                // Unparseable text becomes null instead of raising an error, and the SK-42 values
                // are sent alongside any converted coordinates.
                TaskMarkerDto(
                    latitude = lat,
                    longitude = lng,
                    sk42X = sk42x,
                    sk42Y = sk42y,
                    comment = draft.comment.ifBlank { null }
                )
            }

            val request = CreateTaskRequest(
                title = s.title,
                description = s.description.ifBlank { null },
                assignedTo = s.selectedUserId!!,
                markers = markers,
                deadline = s.deadline.ifBlank { null }
            )

            // isCreating is cleared on both outcomes, and an error keeps the repository's message
            // for display.
            when (val result = taskRepository.createTask(request)) {
                is ApiResult.Success -> _state.value = _state.value.copy(isCreating = false, success = true)
                is ApiResult.Error -> _state.value = _state.value.copy(isCreating = false, error = result.message)
            }
        }
    }
}
