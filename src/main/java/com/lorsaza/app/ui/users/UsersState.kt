/*
 * Immutable snapshot of the users screen: the loaded list, the loading flag, the error text, the
 * search query, three optional filters and whether the filter panel is shown.
 */
package com.lorsaza.app.ui.users

import com.lorsaza.app.data.remote.dto.UserResponse

data class UsersState(
    val users: List<UserResponse> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val searchQuery: String = "",
    val selectedRank: String? = null,
    val selectedUnit: String? = null,
    val selectedPosition: String? = null,
    val showFilters: Boolean = false,
)
