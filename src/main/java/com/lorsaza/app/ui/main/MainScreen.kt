/*
 * Builds the signed-in shell: a bottom bar picks one MainTab, and the body shows that tab's screen
 * inside the Scaffold's content padding. Switching tabs only changes local state. Opening a chat,
 * a user, task creation or the admin panel goes through the NavHostController to a destination
 * pushed on top. The logout callback is not handled here; it passes through ProfileTab unchanged
 * into ProfileScreen. ProfileTab wraps the profile in its own Scaffold because the outer one has
 * only a bottom bar.
 */
package com.lorsaza.app.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.lorsaza.app.ui.chat.ChatListScreen
import com.lorsaza.app.ui.map.MapScreen
import com.lorsaza.app.ui.profile.ProfileScreen
import com.lorsaza.app.ui.tasks.TasksScreen
import com.lorsaza.app.ui.theme.darkBackground
import com.lorsaza.app.ui.theme.darkSurface
import com.lorsaza.app.ui.theme.textPrimary
import com.lorsaza.app.ui.theme.textSecondary
import com.lorsaza.app.ui.users.UsersDirectoryScreen

/**
 * Receives the app's NavHostController for every push to another destination, and the logout
 * action it passes on to ProfileScreen through ProfileTab.
 */
@Composable
fun MainScreen(navController: NavHostController, onLogout: () -> Unit) {
    // rememberSaveable keeps the tab while another destination (a chat, create_task) is on top, so
    // coming back shows the same tab.
    var selectedTab by rememberSaveable { mutableStateOf(MainTab.Chats) }

    // The content lambda's paddingValues cover the bottom bar's height; the Box below applies them
    // so the tab screens do not draw under the bar.
    Scaffold(
        bottomBar = {
            NavigationBar(
                containerColor = darkSurface,
                contentColor = textPrimary,
                tonalElevation = 0.dp
            ) {
                // The declaration order of MainTab sets the left-to-right order of the bar items.
                MainTab.values().forEach { tab ->
                    NavigationBarItem(
                        icon = {
                            Icon(
                                if (selectedTab == tab) tab.selectedIcon else tab.unselectedIcon,
                                tab.title,
                            )
                        },
                        label = {
                            Text(
                                tab.title,
                                fontSize = 11.sp,
                                fontWeight = if (selectedTab == tab) FontWeight.SemiBold else FontWeight.Normal
                            )
                        },
                        selected = selectedTab == tab,
                        onClick = { selectedTab = tab },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = textPrimary,
                            selectedTextColor = textPrimary,
                            unselectedIconColor = textSecondary,
                            unselectedTextColor = textSecondary,
                            indicatorColor = Color.Transparent
                        )
                    )
                }
            }
        },
        containerColor = darkBackground
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(darkBackground)
        ) {
            // Only the selected tab's screen is composed. Switching tabs drops the other screen
            // from composition, along with any state it holds in remember.
            when (selectedTab) {
                // New chat does not navigate: it switches to the Users tab, so the chat list
                // leaves composition and the directory is where a chat gets started.
                MainTab.Chats -> {
                    // Chat and user ids are put into the route string as they are. navigate()
                    // matches that whole string against the registered route patterns, so the
                    // "chat/" and "user/" prefixes must match those patterns exactly.
                    ChatListScreen(
                        onChatClick = { chatId ->
                            navController.navigate("chat/$chatId")
                        },
                        onNewChat = {
                            selectedTab = MainTab.Users
                        }
                    )
                }
                // Users is a top-level tab with nothing above it to return to, so its back action
                // does nothing.
                MainTab.Users -> {
                    // Both callbacks push destinations on top of MainScreen, so Back from a
                    // profile or a chat returns to this tab.
                    UsersDirectoryScreen(
                        onUserClick = { userId ->
                            navController.navigate("user/$userId")
                        },
                        onBackClick = { },
                        onChatOpen = { chatId ->
                            navController.navigate("chat/$chatId")
                        }
                    )
                }
                // Task creation opens as a separate destination, on top of this screen.
                MainTab.Tasks -> {
                    // TasksScreen's only callback here is the create action; everything else about
                    // tasks stays inside that screen.
                    TasksScreen(
                        onCreateTaskClick = {
                            navController.navigate("create_task")
                        }
                    )
                }
                // The map tab receives no callbacks, so none of its actions navigate away from
                // MainScreen.
                MainTab.Map -> {
                    // Called with no arguments, so MapScreen gets its view model from its own
                    // default parameter.
                    MapScreen()
                }
                // Profile is the only tab wrapped in an extra composable, which adds the top bar
                // that holds the admin entry.
                MainTab.Profile -> {
                    // The admin button's handler pushes the "admin" route; logout is handed on
                    // unchanged.
                    ProfileTab(
                        onAdminClick = {
                            navController.navigate("admin")
                        },
                        onLogout = onLogout
                    )
                }
            }
        }
    }
}

/**
 * The opt-in is required because TopAppBar is marked experimental in Material3; it sits on the
 * private wrapper only, so MainScreen needs none.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProfileTab(
    onAdminClick: () -> Unit,
    onLogout: () -> Unit
) {
    // This nested Scaffold sits inside the outer Box, which already applied the bottom bar
    // padding; its own paddingValues only add the space for the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text("Profil", fontWeight = FontWeight.Bold, fontSize = 20.sp)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = darkSurface
                ),
                actions = {
                    IconButton(onClick = onAdminClick) {
                        // The icon button is shown on every render with no condition in this code;
                        // "Admin Panel" is the content description read by accessibility services.
                        Icon(
                            Icons.Default.People,
                            "Admin Panel",
                        )
                    }
                }
            )
        },
        containerColor = darkBackground
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(darkBackground)
        ) {
            // ProfileScreen receives only the logout action and no NavHostController.
            ProfileScreen(onLogout = onLogout)
        }
    }
}
