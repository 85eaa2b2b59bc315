/*
 * Immutable state for the admin UI: the listed users, a loading flag, error messages and success
 * flags for creating, impersonating and editing users.
 */
package com.lorsaza.app.ui.admin

import com.lorsaza.app.data.remote.dto.AdminUserResponse

/**
 * Every field has a default, so AdminState() starts with no users, no errors and all flags false.
 */
data class AdminState(
    val users: List<AdminUserResponse> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val createUserError: String? = null,
    val createUserSuccess: Boolean = false,
    val impersonateSuccess: Boolean = false,
    val editSuccess: Boolean = false
)
