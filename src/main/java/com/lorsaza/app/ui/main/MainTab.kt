/*
 * Defines the fixed set of main-screen tabs. Each tab pairs a user-facing title with two icons: a
 * filled icon for the selected state and an outlined icon for the unselected state.
 */
package com.lorsaza.app.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.Assignment as AssignmentOutlined
import androidx.compose.material.icons.outlined.Chat as ChatOutlined
import androidx.compose.material.icons.outlined.Map as MapOutlined
import androidx.compose.material.icons.outlined.People as PeopleOutlined
import androidx.compose.material.icons.outlined.Person as PersonOutlined
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each tab's ordinal and the order returned by entries, so reordering
 * entries changes any iteration or ordinal built on it.
 */
enum class MainTab(
    val title: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
) {
    /**
     * Titles are hard-coded Russian display strings, not resource lookups.
     */
    Chats(
        title = "Чаты",
        selectedIcon = Icons.Filled.Chat,
        unselectedIcon = Icons.Outlined.ChatOutlined,
    ),
    Users(
        title = "Контакты",
        selectedIcon = Icons.Filled.People,
        unselectedIcon = Icons.Outlined.PeopleOutlined,
    ),
    Tasks(
        title = "Задачи",
        selectedIcon = Icons.Filled.Assignment,
        unselectedIcon = Icons.Outlined.AssignmentOutlined,
    ),
    Map(
        title = "Карта",
        selectedIcon = Icons.Filled.Map,
        unselectedIcon = Icons.Outlined.MapOutlined,
    ),
    Profile(
        title = "Профиль",
        selectedIcon = Icons.Filled.Person,
        unselectedIcon = Icons.Outlined.PersonOutlined,
    ),
}
