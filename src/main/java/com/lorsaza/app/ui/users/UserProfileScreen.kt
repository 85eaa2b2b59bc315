/*
 * Shows another user's profile read-only, driven by UserProfileViewModel's state. The screen picks
 * a spinner, an error with retry or the content from two things: whether a user is loaded and
 * whether loading is underway. A user already loaded stays on screen even if a later load fails.
 * UserProfileContent lays out the avatar, the callsign, the online or last-seen line and a fixed
 * list of labelled fields, drawn with ProfileReadOnlyField, where any null or blank value becomes
 * a dash.
 */
package com.lorsaza.app.ui.users

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.lorsaza.app.data.remote.dto.UserResponse
import com.lorsaza.app.ui.ErrorRetry
import com.lorsaza.app.ui.profile.ProfileReadOnlyField
import com.lorsaza.app.ui.theme.darkBackground
import com.lorsaza.app.ui.theme.darkSurface
import com.lorsaza.app.ui.theme.darkSurfaceVariant
import com.lorsaza.app.ui.theme.goldAccent
import com.lorsaza.app.ui.theme.onlineDot
import com.lorsaza.app.ui.theme.textHint
import com.lorsaza.app.ui.theme.textPrimary
import com.lorsaza.app.ui.theme.textSecondary

/**
 * Профиль другого сотрудника (маршрут user/{userId}), только просмотр.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserProfileScreen(
    onBack: () -> Unit,
    viewModel: UserProfileViewModel = hiltViewModel(),
) {
    // The state holds user, isLoading and error. Only user and isLoading choose the branch below,
    // and error only supplies text.
    val state by viewModel.state.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Профиль", color = textPrimary) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, "Назад", tint = textPrimary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = darkSurface),
            )
        },
        containerColor = darkBackground,
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.Center,
        ) {
            val user = state.user
            // The spinner shows only while loading with no user. Once a user exists, the else
            // branch runs even during a reload or after an error.
            when {
                state.isLoading && user == null -> CircularProgressIndicator(color = goldAccent)

                // With no user and no error message, the fallback text "Профиль не найден" is
                // shown. Retry calls loadUser, which clears the error and sets isLoading again.
                user == null ->
                    ErrorRetry(state.error ?: "Профиль не найден") { viewModel.loadUser() }

                else -> UserProfileContent(user)
            }
        }
    }
}

@Composable
private fun UserProfileContent(user: UserResponse) {
    // verticalScroll lets the fixed field list scroll on short screens. Padding comes after the
    // scroll modifier, so it scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 120 dp circle. Clip comes before background and border, so both follow the circle, and
        // the 2 dp gold ring frames either the photo or the placeholder.
        Box(
            modifier = Modifier
                .size(120.dp)
                .clip(CircleShape)
                .background(darkSurfaceVariant)
                .border(2.dp, goldAccent, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // As in the directory row, only a null avatarUrl falls back, here to a 48 dp person
            // icon.
            if (user.avatarUrl != null) {
                AsyncImage(
                    model = user.avatarUrl,
                    contentDescription = "Фото профиля",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Icon(
                    imageVector = Icons.Default.Person,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = textHint,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        Text(user.callsign, color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            // Online users get a green dot and "В сети". Everyone else gets a last-seen line.
            if (user.isOnline) {
                Box(
                    Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(onlineDot),
                )
                Spacer(Modifier.width(6.dp))
                Text("В сети", color = onlineDot, fontSize = 13.sp)
            } else {
                // take(16) then replace('T', ' ') turns an ISO string such as yyyy-MM-ddTHH:mm:ss
                // into yyyy-MM-dd HH:mm. A null lastSeen prints "—".
                Text(
                    "Был(а) в сети: ${user.lastSeen?.take(16)?.replace('T', ' ') ?: "—"}",
                    color = textSecondary,
                    fontSize = 13.sp,
                )
            }
        }
        Spacer(Modifier.height(24.dp))

        // The list order is the display order. The full name is joined from the non-blank name
        // parts and is an empty string when all are missing, so it is shown as a dash like the
        // other empty fields.
        listOf(
            "Звание" to user.rank,
            "ФИО" to listOfNotNull(user.lastName, user.firstName, user.patronymic)
                .filter { it.isNotBlank() }
                .joinToString(" "),
            "Дата рождения" to user.birthDate,
            "Подразделение" to user.unit,
            "Должность" to user.position,
            "Телефон" to user.phone,
        ).forEach { (label, value) ->
            ProfileReadOnlyField(label, if (value.isNullOrBlank()) "—" else value)
            // The spacer follows every field, including the last, which leaves 12 dp at the bottom
            // of the scroll.
            Spacer(Modifier.height(12.dp))
        }
    }
}
