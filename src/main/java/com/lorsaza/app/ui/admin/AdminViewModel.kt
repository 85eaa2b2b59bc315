/*
 * Drives an admin screen for user accounts: each public action launches a coroutine in
 * viewModelScope, calls ApiService, and publishes the outcome by copying a single AdminState held
 * in a MutableStateFlow. Most write actions refresh the shared user list by calling loadUsers
 * after the request returns. One-shot outcomes such as createUserSuccess and editSuccess stay set
 * until the matching clear method is called. impersonateUser differs from the rest by storing the
 * returned login in TokenManager as well as updating the state.
 */
package com.lorsaza.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorsaza.app.data.local.TokenManager
import com.lorsaza.app.data.remote.ApiService
import com.lorsaza.app.data.remote.dto.AdminUpdateUserRequest
import com.lorsaza.app.data.remote.dto.CreateUserRequest
import com.lorsaza.app.data.remote.dto.ResetPasswordRequest
import com.lorsaza.app.data.remote.dto.SetAdminRequest
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AdminViewModel @Inject constructor(
    private val api: ApiService,
    private val tokenManager: TokenManager
) : ViewModel() {

    /**
     * Only this class writes the state; observers get the read-only view through state.
     */
    private val _state = MutableStateFlow(AdminState())
    val state: StateFlow<AdminState> = _state.asStateFlow()

    /**
     * The user list starts loading as soon as the ViewModel is created.
     */
    init { loadUsers() }

    fun loadUsers() {
        viewModelScope.launch {
            // isLoading is raised before the request and lowered on every outcome: success, error
            // response or exception.
            _state.value = _state.value.copy(isLoading = true)
            try {
                val r = api.adminGetUsers()
                _state.value = if (r.isSuccessful)
                    // A successful response with no body yields an empty list rather than keeping
                    // the old one.
                    _state.value.copy(users = r.body() ?: emptyList(), isLoading = false)
                else
                    _state.value.copy(isLoading = false, error = "Ошибка загрузки")
            } catch (e: Exception) {
                _state.value = _state.value.copy(isLoading = false, error = e.localizedMessage)
            }
        }
    }

    fun createUser(callsign: String, password: String) {
        viewModelScope.launch {
            // Clearing both result fields first stops a previous success or error from showing
            // while the new request is in flight.
            _state.value = _state.value.copy(createUserError = null, createUserSuccess = false)
            try {
                val r = api.adminCreateUser(CreateUserRequest(callsign, password))
                if (r.isSuccessful) {
                    _state.value = _state.value.copy(createUserError = null, createUserSuccess = true)
                    loadUsers()
                } else {
                    // Falls back to the HTTP status when the error body is missing or blank, so a
                    // 409 with an empty body gives "Ошибка 409".
                    val msg = r.errorBody()?.string()?.takeIf { it.isNotBlank() } ?: "Ошибка ${r.code()}"
                    _state.value = _state.value.copy(createUserError = msg, createUserSuccess = false)
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(createUserError = e.localizedMessage, createUserSuccess = false)
            }
        }
    }

    /**
     * Resets the create outcome so a later observer does not see the previous result again.
     */
    fun clearCreateUserResult() { _state.value = _state.value.copy(createUserError = null, createUserSuccess = false) }

    fun resetPassword(userId: String, newPassword: String) {
        viewModelScope.launch {
            try {
                // The response status is not checked. loadUsers runs after any returned response,
                // while an exception skips the reload and leaves the state unchanged.
                api.adminResetPassword(userId, ResetPasswordRequest(newPassword))
                loadUsers()
            } catch (_: Exception) {}
        }
    }

    fun toggleAdmin(userId: String, isAdmin: Boolean) {
        viewModelScope.launch {
            try {
                // Follows the same pattern as resetPassword: the status is not checked and
                // failures are dropped silently.
                api.adminSetAdmin(userId, SetAdminRequest(isAdmin))
                loadUsers()
            } catch (_: Exception) {}
        }
    }

    fun deleteUser(userId: String) {
        viewModelScope.launch {
            try {
                api.adminDeleteUser(userId)
                loadUsers()
            } catch (_: Exception) {}
        }
    }

    fun updateUser(userId: String, request: AdminUpdateUserRequest) {
        viewModelScope.launch {
            try {
                val r = api.adminUpdateUser(userId, request)
                if (r.isSuccessful) {
                    // loadUsers starts its own coroutine, so editSuccess is set without waiting
                    // for the refreshed list.
                    loadUsers()
                    _state.value = _state.value.copy(editSuccess = true)
                } else {
                    _state.value = _state.value.copy(error = "Ошибка сохранения")
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = e.localizedMessage)
            }
        }
    }

    fun clearEditSuccess() { _state.value = _state.value.copy(editSuccess = false) }

    fun impersonateUser(userId: String) {
        viewModelScope.launch {
            try {
                val r = api.adminImpersonateUser(userId)
                if (r.isSuccessful) {
                    // A successful response with no body ends the coroutine with no state change.
                    val login = r.body() ?: return@launch
                    tokenManager.saveTokens(
                        login.accessToken,
                        login.refreshToken,
                        login.userId,
                        false,
                        true
                    )
                    // The callsign is saved after the tokens, and impersonateSuccess is raised
                    // only once both TokenManager calls have returned.
                    tokenManager.saveCallsign(login.callsign)
                    _state.value = _state.value.copy(impersonateSuccess = true)
                } else {
                    _state.value = _state.value.copy(error = "Ошибка входа в профиль")
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = e.localizedMessage)
            }
        }
    }
}
