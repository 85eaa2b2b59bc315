/*
 * Immutable snapshot of the task screen: assigned and created task lists, loading flag, error
 * message and selected tab.
 */
package com.lorsaza.app.ui.tasks

import com.lorsaza.app.data.remote.dto.TaskResponse

data class TasksState(
    val assignedTasks: List<TaskResponse> = emptyList(),
    val createdTasks: List<TaskResponse> = emptyList(),
    val isLoading: Boolean   = false,
    val error: String?       = null,
    val selectedTab: Int     = 0,
)
