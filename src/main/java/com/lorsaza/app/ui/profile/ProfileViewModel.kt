/*
 * Keeps an editable user profile in one StateFlow of ProfileState and fetches it from the API as
 * soon as the view model is created. Field handlers write draft values into that state,
 * onCancelEdit rebuilds them from the last loaded user, and onSave uploads any picked avatar,
 * sends the text fields, then reloads. Every change replaces the whole state through copy, so
 * collectors always get a full snapshot. Logout clears the session and socket before its callback.
 */
package com.lorsaza.app.ui.profile

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorsaza.app.data.remote.ApiService
import com.lorsaza.app.data.remote.WebSocketManager
import com.lorsaza.app.data.remote.dto.UserProfileUpdate
import com.lorsaza.app.data.repository.AuthRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Dependencies come through the injected constructor; the socket manager is used only by logout.
 */
class ProfileViewModel @Inject constructor(
    private val api: ApiService,
    private val authRepository: AuthRepository,
    private val webSocketManager: WebSocketManager
) : ViewModel() {

    /**
     * Only this class writes the state; screens read it through the read-only state below.
     */
    private val _state = MutableStateFlow(ProfileState())
    val state: StateFlow<ProfileState> = _state.asStateFlow()

    /**
     * Loading starts on construction, so no screen call is needed for the first fetch.
     */
    init { loadProfile() }

    fun loadProfile() {
        viewModelScope.launch {
            // Keeps current fields visible while flagging loading and dropping any earlier error.
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                val resp = api.getMyProfile()
                if (resp.isSuccessful) {
                    val u = resp.body()!!
                    // Builds a new ProfileState instead of copying, so every field not listed
                    // here, such as isEditing or saveSuccess, goes back to its default; null
                    // server values become empty strings, so a null lastName shows as "".
                    _state.value = ProfileState(
                        isLoading    = false,
                        user         = u,
                        rank         = u.rank ?: "",
                        lastName     = u.lastName ?: "",
                        firstName    = u.firstName ?: "",
                        patronymic   = u.patronymic ?: "",
                        birthDate    = u.birthDate ?: "",
                        unit         = u.unit ?: "",
                        position     = u.position ?: "",
                        phone        = u.phone ?: "",
                        showLocation = u.showLocation,
                        avatarUrl    = u.avatarUrl
                    )
                } else {
                    _state.value = _state.value.copy(isLoading = false, error = "Ошибка загрузки профиля")
                }
            } catch (e: Exception) {
                // Exceptions thrown by the request land here, and the message embeds the
                // exception's localized text.
                _state.value = _state.value.copy(isLoading = false, error = "Ошибка: ${e.localizedMessage}")
            }
        }
    }

    fun onEditClick() {
        // Entering edit mode hides any earlier save result and error.
        _state.value = _state.value.copy(isEditing = true, saveSuccess = false, error = null)
    }

    fun onCancelEdit() {
        // Drafts are restored from the last loaded user; with none loaded, text fields become
        // empty and showLocation false, and any picked avatar is dropped.
        val u = _state.value.user
        _state.value = _state.value.copy(
            isEditing    = false,
            error        = null,
            rank         = u?.rank ?: "",
            lastName     = u?.lastName ?: "",
            firstName    = u?.firstName ?: "",
            patronymic   = u?.patronymic ?: "",
            birthDate    = u?.birthDate ?: "",
            unit         = u?.unit ?: "",
            position     = u?.position ?: "",
            phone        = u?.phone ?: "",
            showLocation = u?.showLocation ?: false,
            avatarUrl    = u?.avatarUrl,
            newAvatarUri = null
        )
    }

    fun onAvatarSelected(uri: String) {
        // Only records the choice; the upload happens in onSave.
        _state.value = _state.value.copy(newAvatarUri = uri)
    }

    fun onRankChanged(v: String)       { _state.value = _state.value.copy(rank = v) }
    fun onLastNameChanged(v: String)   { _state.value = _state.value.copy(lastName = v) }
    fun onFirstNameChanged(v: String)  { _state.value = _state.value.copy(firstName = v) }
    fun onPatronymicChanged(v: String) { _state.value = _state.value.copy(patronymic = v) }
    fun onBirthDateChanged(v: String)  { _state.value = _state.value.copy(birthDate = v) }
    fun onUnitChanged(v: String)       { _state.value = _state.value.copy(unit = v) }
    fun onPositionChanged(v: String)   { _state.value = _state.value.copy(position = v) }
    fun onPhoneChanged(v: String)      { _state.value = _state.value.copy(phone = v) }
    fun onShowLocationChanged(v: Boolean){ _state.value = _state.value.copy(showLocation = v) }

    fun onSave(context: Context) {
        // The snapshot is taken before launching, so the whole save, including the request body,
        // uses the values as they were at the call.
        val s = _state.value
        viewModelScope.launch {
            _state.value = s.copy(isSaving = true, saveSuccess = false, error = null)
            try {
                // Upload avatar first if changed
                var uploadedAvatarUrl = s.avatarUrl
                // A failed upload stops the save and shows an error, keeping the picked avatar; a
                // successful response with no body yields null.
                if (s.newAvatarUri != null) {
                    val part = uriToMultipart(context, s.newAvatarUri)
                    val avatarResp = api.uploadAvatar(part)
                    if (avatarResp.isSuccessful) {
                        uploadedAvatarUrl = avatarResp.body()?.avatarUrl
                    } else {
                        _state.value = _state.value.copy(isSaving = false, error = "Ошибка загрузки фото")
                        return@launch
                    }
                }
                // Update profile fields
                val update = UserProfileUpdate(
                    rank          = s.rank,
                    lastName      = s.lastName,
                    firstName     = s.firstName,
                    patronymic    = s.patronymic,
                    birthDate     = s.birthDate,
                    unit          = s.unit,
                    position      = s.position,
                    phone         = s.phone,
                    showLocation  = s.showLocation
                )
                val resp = api.updateProfile(update)
                if (resp.isSuccessful) {
                    // Puts the uploaded URL into state right away; loadProfile then replaces the
                    // whole state with what the server returns.
                    _state.value = _state.value.copy(isSaving = false, isEditing = false, saveSuccess = true, avatarUrl = uploadedAvatarUrl, newAvatarUri = null)
                    loadProfile()
                } else {
                    _state.value = _state.value.copy(isSaving = false, error = "Ошибка сохранения")
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(isSaving = false, error = "Ошибка: ${e.localizedMessage}")
            }
        }
    }

    /**
     * Clears the stored session and closes the WebSocket, then calls [onLoggedOut] (which leaves
     * for the login).
     */
    fun logout(onLoggedOut: () -> Unit) {
        viewModelScope.launch {
            authRepository.logout()
            webSocketManager.disconnect()
            onLoggedOut()
        }
    }
}
