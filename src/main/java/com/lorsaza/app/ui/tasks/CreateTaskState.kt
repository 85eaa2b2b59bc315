/*
 * Holds in one immutable value what a task-creation form shows: its inputs, marker drafts, the
 * users it can assign to, progress flags and error messages.
 */
package com.lorsaza.app.ui.tasks

import com.lorsaza.app.data.remote.dto.UserResponse

/**
 * Defaults give a blank form with no assignee, no users and no errors; every field is a val, so
 * any change needs a new instance, for example from copy().
 */
data class CreateTaskState(
    val title: String = "",
    val description: String = "",
    val selectedUserId: String? = null,
    val selectedUserCallsign: String = "",
    val deadline: String = "",
    val markers: List<TaskMarkerDraft> = emptyList(),
    val availableUsers: List<UserResponse> = emptyList(),
    val isLoadingUsers: Boolean = false,
    val isCreating: Boolean = false,
    val success: Boolean = false,
    val error: String? = null,
    val titleError: String? = null,
    val assigneeError: String? = null,
    val myPosition: String? = null,
    val myUnit:     String? = null,
    val selectedTestId: String? = null,
    val selectedTestTitle: String? = null,
)
