/*
 * Holds the profile setup form as one immutable ProfileSetupState in a StateFlow that the screen
 * observes, replacing the whole value on every change. Each setter stores the input and clears
 * that field's error, so an error disappears as soon as the field is edited. Saving checks all
 * required fields at once, then in a coroutine uploads the avatar and only afterwards sends the
 * text fields, reporting progress, success or failure through the same state.
 */
package com.lorsaza.app.ui.profile

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorsaza.app.data.remote.ApiService
import com.lorsaza.app.data.remote.dto.UserProfileUpdate
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ProfileSetupViewModel @Inject constructor(
    private val api: ApiService
) : ViewModel() {

    /**
     * Only this class writes the state; the screen gets the read-only view below, so every change
     * passes through these methods.
     */
    private val _state = MutableStateFlow(ProfileSetupState())
    val state: StateFlow<ProfileSetupState> = _state.asStateFlow()

    /**
     * Like every setter below, copies the state with the new value and a null error, keeping all
     * other fields.
     */
    fun onAvatarSelected(uri: String) {
        _state.value = _state.value.copy(
            avatarUri = uri,
            avatarError = null
        )
    }

    fun onRankSelected(rank: String) {
        _state.value = _state.value.copy(
            rank = rank,
            rankError = null
        )
    }

    fun onLastNameChanged(v: String) {
        _state.value = _state.value.copy(
            lastName = v,
            lastNameError = null
        )
    }

    fun onFirstNameChanged(v: String) {
        _state.value = _state.value.copy(
            firstName = v,
            firstNameError = null
        )
    }

    fun onPatronymicChanged(v: String) {
        _state.value = _state.value.copy(
            patronymic = v,
            patronymicError = null
        )
    }

    fun onBirthDateSelected(date: String) {
        _state.value = _state.value.copy(
            birthDate = date,
            birthDateError = null
        )
    }

    fun onUnitSelected(unit: String) {
        _state.value = _state.value.copy(
            unit = unit,
            unitError = null
        )
    }

    fun onPositionSelected(position: String) {
        _state.value = _state.value.copy(
            position = position,
            positionError = null
        )
    }

    fun onPhoneChanged(phone: String) {
        _state.value = _state.value.copy(
            phone = phone,
            phoneError = null
        )
    }

    /**
     * The context is only handed to the avatar conversion inside the coroutine and is not kept in
     * a field.
     */
    fun onSaveClick(context: Context) {

        // The checks read this snapshot, while each error is written onto the live state, so later
        // writes keep the errors set by earlier checks.
        val current = _state.value

        // No check stops the others, so an empty form with no photo gets all nine errors in one
        // pass.
        var valid = true

        if (current.avatarUri == null) {
            _state.value = _state.value.copy(avatarError = "Загрузите фото профиля")
            valid = false
        }
        if (current.rank.isBlank()) {
            _state.value = _state.value.copy(rankError = "Выберите звание")
            valid = false
        }
        if (current.lastName.isBlank()) {
            _state.value = _state.value.copy(lastNameError = "Введите фамилию")
            valid = false
        }
        if (current.firstName.isBlank()) {
            _state.value = _state.value.copy(firstNameError = "Введите имя")
            valid = false
        }
        if (current.patronymic.isBlank()) {
            _state.value = _state.value.copy(patronymicError = "Введите отчество")
            valid = false
        }
        if (current.birthDate.isBlank()) {
            _state.value = _state.value.copy(birthDateError = "Выберите дату рождения")
            valid = false
        }
        if (current.unit.isBlank()) {
            _state.value = _state.value.copy(unitError = "Выберите подразделение")
            valid = false
        }
        if (current.position.isBlank()) {
            _state.value = _state.value.copy(positionError = "Выберите должность")
            valid = false
        }
        if (current.phone.isBlank()) {
            _state.value = _state.value.copy(phoneError = "Введите номер телефона")
            valid = false
        }

        if (!valid) return

        viewModelScope.launch {

            // Clearing saveError keeps an earlier failure message from showing during a retry.
            _state.value = _state.value.copy(isLoading = true, saveError = null)

            // The avatar assertion holds because validation returned when it was null; values come
            // from the snapshot, not from edits made during the save.
            try {
                // 1️⃣ Конвертируем URI в multipart
                val avatarPart = uriToMultipart(context, current.avatarUri!!)

                // 2️⃣ Загружаем аватар
                val avatarResponse = api.uploadAvatar(avatarPart)

                // A failed upload ends the save before the profile update is sent.
                if (!avatarResponse.isSuccessful) {
                    _state.value = _state.value.copy(
                        isLoading = false,
                        saveError = "Ошибка загрузки фото"
                    )
                    return@launch
                }

                // 3️⃣ Обновляем профиль
                val update = UserProfileUpdate(
                    current.rank,
                    current.lastName,
                    current.firstName,
                    current.patronymic,
                    current.birthDate,
                    current.unit,
                    current.position,
                    current.phone
                )

                // The fields were passed by position, so their order must match the
                // UserProfileUpdate parameters.
                val response = api.updateProfile(update)

                if (response.isSuccessful) {
                    _state.value = _state.value.copy(
                        isLoading = false,
                        saveSuccess = true
                    )
                } else {
                    _state.value = _state.value.copy(
                        isLoading = false,
                        saveError = "Ошибка сохранения профиля"
                    )
                }

            } catch (e: Exception) {
                // Failures while building the upload part or during either call end up here, with
                // the exception message appended.
                _state.value = _state.value.copy(
                    isLoading = false,
                    saveError = "Ошибка подключения: ${e.localizedMessage}"
                )
            }
        }
    }
}
