/*
 * Holds the profile screen's state in one immutable value: progress flags, an optional error, the
 * loaded user, editable text fields and the current and newly picked avatar references.
 */
package com.lorsaza.app.ui.profile

import com.lorsaza.app.data.remote.dto.UserResponse

/**
 * Every property has a default, so ProfileState() yields a state with no user or error, every text
 * field empty and every flag false.
 */
data class ProfileState(
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val isEditing: Boolean = false,
    val saveSuccess: Boolean = false,
    val error: String? = null,
    val user: UserResponse? = null,
    val rank: String = "",
    val lastName: String = "",
    val firstName: String = "",
    val patronymic: String = "",
    val birthDate: String = "",
    val unit: String = "",
    val position: String = "",
    val phone: String = "",
    val showLocation: Boolean = false,
    val avatarUrl: String? = null,
    val newAvatarUri: String? = null,
)
