/*
 * Drives the login screen by holding one LoginState in a StateFlow that the UI observes. It
 * updates the state as the user types and validates the callsign and password locally before
 * calling AuthRepository.login. On creation it first tries to restore a remembered session through
 * refreshSession. Both paths set loginSuccess and isProfileComplete on success, or clear isLoading
 * on error.
 */
package com.lorsaza.app.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorsaza.app.data.repository.ApiResult
import com.lorsaza.app.data.repository.AuthRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel @Inject constructor(
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * Every change replaces the whole value via copy, so observers always get one consistent
     * snapshot.
     */
    private val _state = MutableStateFlow(LoginState())
    val state: StateFlow<LoginState> = _state.asStateFlow()

    /**
     * Callsign may hold only Cyrillic letters (including ё/Ё), hyphens and whitespace, and it is
     * matched after trimming.
     */
    private val russianRegex = Regex("^[а-яА-ЯёЁ\\-\\s]+$")
    private val passwordLetterRegex = Regex("[a-zA-Z]")
    private val passwordDigitRegex = Regex("[0-9]")
    /**
     * The password rules are kept separate so onLoginClick can report which one failed; this one
     * rejects anything but ASCII letters and digits.
     */
    private val passwordValidCharsRegex = Regex("^[a-zA-Z0-9]+$")

    init {
        checkSavedSession()
    }

    private fun checkSavedSession() {
        // Without a remembered session nothing is launched and the form starts idle.
        if (!authRepository.hasRememberedSession()) return

        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true)
            when (val result = authRepository.refreshSession()) {
                is ApiResult.Success -> {
                    _state.value = _state.value.copy(
                        isLoading = false,
                        loginSuccess = true,
                        isProfileComplete = result.data.isProfileComplete
                    )
                }
                is ApiResult.Error -> {
                    // A failed refresh only stops the spinner and sets no loginError, so the user
                    // simply sees the empty form.
                    _state.value = _state.value.copy(isLoading = false)
                }
            }
        }
    }

    fun onCallsignChanged(value: String) {
        // Editing a field clears its own error and any server error, so stale messages disappear
        // on the next keystroke.
        _state.value = _state.value.copy(callsign = value, callsignError = null, loginError = null)
    }

    fun onPasswordChanged(value: String) {
        _state.value = _state.value.copy(password = value, passwordError = null, loginError = null)
    }

    fun onRememberDeviceChanged(checked: Boolean) {
        _state.value = _state.value.copy(rememberDevice = checked)
    }

    fun onLoginClick() {
        // Validation and the request below both use this snapshot, so edits made after the click
        // do not change what is sent.
        val current = _state.value
        var hasError = false

        if (current.callsign.isBlank()) {
            _state.value = _state.value.copy(callsignError = "Введите позывной")
            hasError = true
        } else if (!russianRegex.matches(current.callsign.trim())) {
            _state.value = _state.value.copy(callsignError = "Только русские буквы")
            hasError = true
        }

        // Only the first failing rule is reported; for example, 12345678 passes length and charset
        // but fails the letter check, while abcdefg1 passes all four.
        if (current.password.length < 8) {
            _state.value = _state.value.copy(passwordError = "Минимум 8 символов")
            hasError = true
        } else if (!passwordValidCharsRegex.matches(current.password)) {
            _state.value = _state.value.copy(passwordError = "Только английские буквы и цифры")
            hasError = true
        } else if (!passwordLetterRegex.containsMatchIn(current.password)) {
            _state.value = _state.value.copy(passwordError = "Нужна хотя бы одна буква")
            hasError = true
        } else if (!passwordDigitRegex.containsMatchIn(current.password)) {
            _state.value = _state.value.copy(passwordError = "Нужна хотя бы одна цифра")
            hasError = true
        }

        // Both fields are checked before this return, so callsign and password errors can show
        // together.
        if (hasError) return

        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, loginError = null)
            // The callsign is trimmed as in validation, while the password is sent exactly as
            // typed.
            when (val result = authRepository.login(current.callsign.trim(), current.password, current.rememberDevice)) {
                is ApiResult.Success -> {
                    _state.value = _state.value.copy(
                        isLoading = false,
                        loginSuccess = true,
                        isProfileComplete = result.data.isProfileComplete
                    )
                }
                is ApiResult.Error -> {
                    _state.value = _state.value.copy(isLoading = false, loginError = result.message)
                }
            }
        }
    }
}
