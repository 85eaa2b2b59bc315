/*
 * Immutable snapshot of the login form's inputs, its per-field and server errors, and the loading
 * and success flags.
 */
package com.lorsaza.app.ui.auth

data class LoginState(
    val callsign: String = "",
    val password: String = "",
    val rememberDevice: Boolean = false,
    val callsignError: String? = null,
    val passwordError: String? = null,
    val loginError: String? = null,
    val isLoading: Boolean = false,
    val loginSuccess: Boolean = false,
    val isProfileComplete: Boolean = false
)
