/*
 * Loads one user's profile through ApiService.getUser, using the id taken from the "userId"
 * argument in SavedStateHandle, and exposes the result as a read-only StateFlow. A load starts
 * once at construction and again on each loadUser call from the screen's retry.
 */
package com.lorsaza.app.ui.users

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorsaza.app.data.remote.ApiService
import com.lorsaza.app.data.remote.dto.UserResponse
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

data class UserProfileState(
    val user: UserResponse? = null,
    val isLoading: Boolean = false,
    val error: String? = null,
)

/**
 * Another user's profile for the route user/{userId}; the id comes from the route argument.
 */
@HiltViewModel
class UserProfileViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val api: ApiService,
) : ViewModel() {

    /**
     * checkNotNull throws IllegalStateException during construction when the route carries no
     * userId, so the view model cannot exist without an id.
     */
    private val userId: String = checkNotNull(savedStateHandle.get<String>("userId"))

    private val _state = MutableStateFlow(UserProfileState())
    val state: StateFlow<UserProfileState> = _state.asStateFlow()

    init { loadUser() }

    fun loadUser() {
        viewModelScope.launch {
            // Clears the previous error but keeps any user already loaded, which is why the screen
            // keeps showing that profile during a reload.
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                val response = api.getUser(userId)
                val user = response.body()
                // Success needs both a 2xx status and a non-null body. Any other response keeps
                // the old user and sets a generic error.
                _state.value = if (response.isSuccessful && user != null) {
                    _state.value.copy(isLoading = false, user = user)
                } else {
                    _state.value.copy(isLoading = false, error = "Ошибка загрузки профиля")
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = "Ошибка подключения: ${e.localizedMessage}",
                )
            }
        }
    }
}
