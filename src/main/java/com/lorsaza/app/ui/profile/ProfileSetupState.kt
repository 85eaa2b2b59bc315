/*
 * Holds the state of a profile form, pairing each input field with its own nullable error message,
 * plus loading, save-success and save-error values.
 */
package com.lorsaza.app.ui.profile

/**
 * Text fields default to empty strings and every error to null, so a default instance is a blank
 * form with no errors.
 */
data class ProfileSetupState(
    val avatarUri: String? = null,
    val rank: String = "",
    val lastName: String = "",
    val firstName: String = "",
    val patronymic: String = "",
    val birthDate: String = "",
    val unit: String = "",
    val position: String = "",
    val phone: String = "",

    val avatarError: String? = null,
    val rankError: String? = null,
    val lastNameError: String? = null,
    val firstNameError: String? = null,
    val patronymicError: String? = null,
    val birthDateError: String? = null,
    val unitError: String? = null,
    val positionError: String? = null,
    val phoneError: String? = null,

    val isLoading: Boolean = false,
    val saveSuccess: Boolean = false,
    val saveError: String? = null
)
