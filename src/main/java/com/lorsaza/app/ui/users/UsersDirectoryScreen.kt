/*
 * Lists users with a search field, a filter panel that can be toggled, and a list of rows, all
 * driven by UsersViewModel state. Search text and the filter toggle go back to the view model, and
 * the screen only renders what the state holds. A row tap calls onUserClick, and the chat action
 * asks the view model to start a chat, passing onChatOpen for it to call. An error replaces the
 * list only when the list is empty, and otherwise it appears as a line above the list.
 */
package com.lorsaza.app.ui.users

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorsaza.app.data.remote.dto.UserResponse
import com.lorsaza.app.ui.ErrorRetry
import com.lorsaza.app.ui.theme.darkBackground
import com.lorsaza.app.ui.theme.darkSurface
import com.lorsaza.app.ui.theme.dividerColor
import com.lorsaza.app.ui.theme.goldAccent
import com.lorsaza.app.ui.theme.redAlert
import com.lorsaza.app.ui.theme.textHint
import com.lorsaza.app.ui.theme.textPrimary

/**
 * Справочник сотрудников: поиск, фильтры по званию и подразделению, список.
 *
 * @param onUserClick открывает профиль сотрудника по его id.
 * @param onBackClick действие «назад»; вкладка главного экрана передаёт пустое действие, поэтому
 * стрелка назад здесь не рисуется.
 * @param onChatOpen открывает созданный чат по его id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UsersDirectoryScreen(
    onUserClick: (String) -> Unit,
    onBackClick: () -> Unit,
    onChatOpen: (String) -> Unit,
    viewModel: UsersViewModel = hiltViewModel(),
) {
    // The State object itself is kept because UsersFiltersContent takes the holder, while state is
    // the value read for this composition.
    val stateHolder = viewModel.state.collectAsStateWithLifecycle()
    val state = stateHolder.value

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Контакты", color = textPrimary) },
                actions = {
                    IconButton(onClick = { viewModel.toggleFilters() }) {
                        // The gold tint shows that the filter panel is open, because it follows
                        // state.showFilters.
                        Icon(
                            Icons.Default.FilterList,
                            contentDescription = "Фильтры",
                            tint = if (state.showFilters) goldAccent else textPrimary,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = darkSurface),
            )
        },
        containerColor = darkBackground,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // The field shows state.searchQuery and each edit goes to onSearchChanged, so the text
            // on screen is whatever the view model stores.
            OutlinedTextField(
                value = state.searchQuery,
                onValueChange = { viewModel.onSearchChanged(it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text("Поиск") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = textHint) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textPrimary,
                    unfocusedTextColor = textPrimary,
                    focusedBorderColor = goldAccent,
                    unfocusedBorderColor = dividerColor,
                    cursorColor = goldAccent,
                ),
            )

            // The filter panel animates in and out when showFilters changes, pushing the list down
            // instead of overlaying it.
            AnimatedVisibility(visible = state.showFilters) {
                UsersFiltersContent(stateHolder, viewModel)
            }

            // A failed start of a chat sets error while the list stays; it is shown above the list.
            if (state.error != null && state.users.isNotEmpty()) {
                Text(
                    state.error,
                    color = redAlert,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                )
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                // Same order as the tasks screen: spinner and full-screen error only while the
                // list is empty. With users present, an error is shown by the text above and the
                // list stays.
                when {
                    state.isLoading && state.users.isEmpty() ->
                        CircularProgressIndicator(color = goldAccent)

                    // Retry reloads the whole user list through loadUsers.
                    state.error != null && state.users.isEmpty() ->
                        ErrorRetry(state.error) { viewModel.loadUsers() }

                    state.users.isEmpty() -> Text("Никого не найдено", color = textHint)

                    else -> {
                        // The users list is widened to List<Any?>, and the key lambda below casts
                        // each entry back to UserResponse to read its id, so every entry here has
                        // to be a UserResponse.
                        val items: List<Any?> = state.users
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            // Items are addressed by index. Each row gets the whole list plus its
                            // index, and the chat action forwards the user id together with
                            // onChatOpen to startChat.
                            items(
                                count = items.size,
                                key = UserKeyLookup({ (it as UserResponse).id }, items),
                                contentType = UserContentTypeLookup(NullContentType, items),
                            ) { index ->
                                UserItemContent(
                                    items = items,
                                    index = index,
                                    onUserClick = onUserClick,
                                    onStartChat = { userId -> viewModel.startChat(userId, onChatOpen) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
