/*
 * Renders the list item at an index as a UserItem, passing that user's id to both callbacks.
 */
package com.lorsaza.app.ui.users

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.lorsaza.app.data.remote.dto.UserResponse

@Composable
internal fun LazyItemScope.UserItemContent(
    items: List<Any?>,
    index: Int,
    onUserClick: (String) -> Unit,
    onStartChat: (String) -> Unit,
) {
    // The item must be a UserResponse, or this cast throws.
    val user = items[index] as UserResponse
    UserItem(
        user = user,
        onClick = { onUserClick(user.id) },
        onStartChat = { onStartChat(user.id) },
    )
}
