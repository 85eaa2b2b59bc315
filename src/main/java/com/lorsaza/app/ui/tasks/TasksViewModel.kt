/*
 * Holds the task screen's state in one StateFlow that the UI observes. Every change replaces the
 * whole TasksState through copy(), so fields that are not named keep their values. Tasks load once
 * on creation and again after each successful status update.
 */
package com.lorsaza.app.ui.tasks

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.lorsaza.app.data.repository.ApiResult
import com.lorsaza.app.data.repository.TaskRepository

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TasksViewModel @Inject constructor(
    private val taskRepository: TaskRepository,
) : ViewModel() {

    /**
     * Only this class writes the state; observers get the read-only view below.
     */
    private val _state = MutableStateFlow(TasksState())
    val state: StateFlow<TasksState> = _state.asStateFlow()

    init {
        loadTasks()
    }

    fun loadTasks() {
        viewModelScope.launch {
            // Writes isLoading before the two repository calls, which run one after the other in
            // this coroutine.
            _state.value = _state.value.copy(isLoading = true)
            val assignedResult = taskRepository.getAssignedTasks()
            val createdResult  = taskRepository.getCreatedTasks()

            // A failed call gives an empty list, so old tasks are replaced rather than kept.
            val assigned = (assignedResult as? ApiResult.Success)?.data ?: emptyList()
            val created  = (createdResult  as? ApiResult.Success)?.data ?: emptyList()
            // The assigned call's message wins if both fail. For example, if assigned fails with
            // "timeout" and created succeeds, assignedTasks is empty, createdTasks is filled and
            // error is "timeout". It is null when both succeed, which clears any earlier error.
            val error    = (assignedResult as? ApiResult.Error)?.message
                ?: (createdResult as? ApiResult.Error)?.message

            // Copies from the current value rather than the one read at the start, so a tab change
            // made during loading is kept.
            _state.value = _state.value.copy(
                isLoading      = false,
                assignedTasks  = assigned,
                createdTasks   = created,
                error          = error,
            )
        }
    }

    /**
     * The index is stored without any range check.
     */
    fun onTabSelected(index: Int) {
        _state.value = _state.value.copy(selectedTab = index)
    }

    fun updateTaskStatus(taskId: String, newStatus: String) {
        viewModelScope.launch {
            // A successful update reloads both lists instead of patching the one task. A failed
            // update leaves the state untouched and sets no error.
            when (taskRepository.updateStatus(taskId, newStatus)) {
                is ApiResult.Success -> loadTasks()   // refresh on success
                is ApiResult.Error   -> { /* failure is ignored */ }
            }
        }
    }
}
