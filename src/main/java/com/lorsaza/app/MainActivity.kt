package com.lorsaza.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lorsaza.app.ui.navigation.Screen
import com.lorsaza.app.ui.screens.ChatsScreen
import com.lorsaza.app.ui.screens.LoginScreen
import com.lorsaza.app.ui.screens.ProfileScreen
import com.lorsaza.app.ui.screens.UsersScreen
import com.lorsaza.app.ui.theme.OMB78Theme
import dagger.hilt.android.AndroidEntryPoint

/**
 * Hilt can only inject into this activity, and into view models obtained from its composables,
 * because of this annotation.
 */
@AndroidEntryPoint
class MainActivity : ComponentActivity() {
    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent, so the first composed frame already draws under the system
        // bars.
        enableEdgeToEdge()
        
        setContent {
            OMB78Theme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Remembered inside the composition, so the same controller survives
                    // recomposition and holds the whole back stack.
                    val navController = rememberNavController()
                    
                    // Every launch starts on Login, and LoginScreen decides when to move on.
                    NavHost(
                        navController = navController,
                        startDestination = Screen.Login.route
                    ) {
                        composable(Screen.Login.route) {
                            LoginScreen(
                                onLoginSuccess = {
                                    navController.navigate(Screen.Chats.route) {
                                        // Login is popped inclusively, so Back from Chats leaves
                                        // the app instead of returning to the login form.
                                        popUpTo(Screen.Login.route) { inclusive = true }
                                    }
                                }
                            )
                        }
                        composable(Screen.Chats.route) {
                            ChatsScreen(
                                onNavigateToChat = { chatId ->
                                },
                                onNavigateToUsers = {
                                    navController.navigate(Screen.Users.route)
                                },
                                onNavigateToProfile = {
                                    navController.navigate(Screen.Profile.route)
                                }
                            )
                        }
                        composable(Screen.Users.route) {
                            UsersScreen(
                                onUserSelected = { userId ->
                                },
                                onBack = {
                                    navController.popBackStack()
                                }
                            )
                        }
                        composable(Screen.Profile.route) {
                            ProfileScreen(
                                onLogout = {
                                    navController.navigate(Screen.Login.route) {
                                        // Popping to 0 inclusively clears the whole back stack, so
                                        // after logout Back cannot reach any screen from the old
                                        // session.
                                        popUpTo(0) { inclusive = true }
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}
