/*
 * Shows the chat list with a search field and a live connection indicator, reading
 * ChatListViewModel's state and a separate isConnected flow. Typing goes to onSearchChanged, and
 * the rows shown come from getFilteredChats, recomputed whenever the state object changes. The
 * body picks one of four views in a fixed order: spinner, error with retry, empty text, or the
 * list. Each row gets its title from chatTitle, which needs the current user's id to find the
 * other member of a direct chat; taps and the new-chat button leave through the caller's
 * callbacks.
 */
package com.lorsaza.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorsaza.app.data.remote.dto.ChatResponse
import com.lorsaza.app.ui.ErrorRetry
import com.lorsaza.app.ui.theme.darkBackground
import com.lorsaza.app.ui.theme.darkSurface
import com.lorsaza.app.ui.theme.darkSurfaceVariant
import com.lorsaza.app.ui.theme.dividerColor
import com.lorsaza.app.ui.theme.goldAccent
import com.lorsaza.app.ui.theme.onlineDot
import com.lorsaza.app.ui.theme.redAlert
import com.lorsaza.app.ui.theme.textHint
import com.lorsaza.app.ui.theme.textPrimary
import com.lorsaza.app.ui.theme.textSecondary

/**
 * Список чатов с поиском и состоянием соединения WebSocket.
 *
 * @param onChatClick открыть чат по его id.
 * @param onNewChat начать новый чат (переход в Контакты).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatListScreen(
    onChatClick: (String) -> Unit,
    onNewChat: () -> Unit,
    viewModel: ChatListViewModel = hiltViewModel()
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Connection status is its own flow, so the dot and label can change without a new list state.
    val isConnected by viewModel.isConnected.collectAsStateWithLifecycle()
    // getFilteredChats reads the view model's current state, so it is recomputed on every new state.
    val chats = remember(state) { viewModel.getFilteredChats() }
    // No key is given, so the id is read once while the screen stays in composition; a later
    // change in the view model is not picked up.
    val currentUserId = remember { viewModel.getCurrentUserId() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Чаты", color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A green dot means connected and a red one means not; the label
                            // beside it repeats the status in words.
                            Box(
                                Modifier
                                    .size(8.dp)
                                    .clip(CircleShape)
                                    .background(if (isConnected) onlineDot else redAlert)
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(
                                if (isConnected) "Подключено" else "Нет соединения",
                                color = textSecondary,
                                fontSize = 12.sp
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = darkSurface)
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = onNewChat,
                containerColor = goldAccent,
                contentColor = darkBackground
            ) {
                Icon(Icons.Default.Edit, "Новый чат")
            }
        },
        containerColor = darkBackground
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // Each keystroke calls onSearchChanged; the new query arrives in state, which
            // recomputes the filtered list.
            OutlinedTextField(
                value = state.searchQuery,
                onValueChange = viewModel::onSearchChanged,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text("Поиск", color = textHint) },
                leadingIcon = { Icon(Icons.Default.Search, null, tint = textHint) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textPrimary,
                    unfocusedTextColor = textPrimary,
                    cursorColor = goldAccent,
                    focusedBorderColor = goldAccent,
                    unfocusedBorderColor = dividerColor
                )
            )

            // With chats on screen a failed reload keeps them and shows the error above them.
            if (state.error != null && state.chats.isNotEmpty()) {
                // The banner shows only while loaded chats remain. With an empty list the same
                // message goes to ErrorRetry instead, so it never appears twice.
                Text(
                    state.error ?: "",
                    color = redAlert,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
                )
            }

            // weight(1f) gives this box the height left under the search field and banner, so the
            // spinner and messages are centred in that space.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // Branches are tried in order. A reload while chats are already loaded falls
                // through to the list, so the spinner shows only on an empty list. The empty texts
                // test the filtered list: with three chats and a query matching none, chats is
                // empty and the query is not blank, so the result is Ничего не найдено.
                when {
                    state.isLoading && state.chats.isEmpty() -> CircularProgressIndicator(color = goldAccent)

                    // Retry calls loadChats directly; this branch stays until the state gains
                    // chats or loses its error.
                    state.error != null && state.chats.isEmpty() ->
                        ErrorRetry(state.error ?: "", viewModel::loadChats)

                    chats.isEmpty() -> Text(
                        if (state.searchQuery.isBlank()) "Нет чатов" else "Ничего не найдено",
                        color = textHint
                    )

                    else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Keying by chat id keeps each row tied to its chat when the order
                        // changes; Compose lazy lists throw on duplicate keys, so ids must be
                        // unique.
                        items(chats, key = { it.id }) { chat ->
                            ChatRow(
                                chat = chat,
                                title = chatTitle(chat, currentUserId),
                                onClick = { onChatClick(chat.id) }
                            )
                            // A divider follows every row, including the last.
                            HorizontalDivider(color = dividerColor, thickness = 0.5.dp)
                        }
                    }
                }
            }
        }
    }
}

/** Строка чата: аватар-буква, название, последнее сообщение с временем и число непрочитанных. */
@Composable
private fun ChatRow(
    chat: ChatResponse,
    title: String,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the touch area and ripple cover the padding too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(darkSurfaceVariant),
            contentAlignment = Alignment.Center
        ) {
            // The avatar letter is the title's first character upper-cased, e.g. альфа gives А; an
            // empty title leaves the circle blank.
            Text(
                title.take(1).uppercase(),
                color = goldAccent,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    title,
                    color = textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // The time and the preview line both come from lastMessage; without one, the time
                // is left out and the preview is an empty string.
                chat.lastMessage?.let {
                    Text(formatMessageTime(it.createdAt), color = textSecondary, fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(2.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    chat.lastMessage?.let { messagePreview(it) } ?: "",
                    color = textSecondary,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // The badge appears only for a positive count and shows the full number, e.g. 120,
                // with the pill widening to fit.
                if (chat.unreadCount > 0) {
                    Box(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(goldAccent)
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            chat.unreadCount.toString(),
                            color = darkBackground,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}

/** Название чата: у группы — её имя, у личного чата — позывной собеседника. */
private fun chatTitle(chat: ChatResponse, currentUserId: String?): String =
    if (chat.isGroup) {
        // A group shows its own name, or Групповой чат when the name is null.
        chat.name ?: "Групповой чат"
    } else {
        // A direct chat tries, in order, the callsign of the first member whose id differs from
        // currentUserId, then the chat name, then Чат. With currentUserId null every member passes
        // the test, so the first member's callsign is used.
        chat.members.firstOrNull { it.id != currentUserId }?.callsign ?: chat.name ?: "Чат"
    }
