/*
 * Runs the whole UI in one activity, where a Compose navigation graph moves between the
 * calculator, login, profile setup, main, chat, user profile, task creation and admin screens.
 * Most screens get plain callbacks rather than the controller, so this activity chooses each
 * destination and how the back stack looks afterwards. Moves off the entry screens pop the screen
 * being left, inclusively, so Back never lands on it again. Logout and impersonation clear the
 * whole stack. The injected WebSocketManager is used here only to disconnect when an admin takes
 * over another user's session.
 */
package com.lorsaza.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.lorsaza.app.data.remote.WebSocketManager
import com.lorsaza.app.navigation.Screen
import com.lorsaza.app.ui.admin.AdminScreen
import com.lorsaza.app.ui.auth.LoginScreen
import com.lorsaza.app.ui.calculator.CalculatorScreen
import com.lorsaza.app.ui.chat.ChatScreen
import com.lorsaza.app.ui.main.MainScreen
import com.lorsaza.app.ui.profile.ProfileSetupScreen
import com.lorsaza.app.ui.tasks.CreateTaskScreen
import com.lorsaza.app.ui.theme.OMB78Theme
import com.lorsaza.app.ui.users.UserProfileScreen
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * The generated Hilt_MainActivity base extends ComponentActivity and does field injection, so
 * webSocketManager is set by the time the composables below can call it.
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    /**
     * lateinit, so reading it before Hilt injects it throws rather than yielding null.
     */
    @Inject
    lateinit var webSocketManager: WebSocketManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind the status and navigation bars; the Surface below fills the
        // whole window, including those areas.
        enableEdgeToEdge()
        
        setContent {
            OMB78Theme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Created inside composition and remembered, so recomposition keeps the same
                    // controller and back stack; its state is also saved across configuration
                    // changes.
                    val navController = rememberNavController()
                    
                    // Every launch starts on the calculator; a result of 78 opens the login.
                    NavHost(
                        navController = navController,
                        startDestination = Screen.Calculator.route
                    ) {
                        composable(Screen.Calculator.route) {
                            CalculatorScreen(
                                onNavigateToApp = {
                                    navController.navigate(Screen.Login.route) {
                                        // The calculator is popped inclusively too, so Back from
                                        // the login leaves the app like Back from the main screen.
                                        popUpTo(Screen.Calculator.route) { inclusive = true }
                                    }
                                }
                            )
                        }
                        // The callback's flag picks the next route: true goes straight to Main,
                        // false goes to ProfileSetup first.
                        composable(Screen.Login.route) {
                            LoginScreen(
                                onLoginSuccess = { isProfileComplete ->
                                    val next = if (isProfileComplete) {
                                        Screen.Main.route
                                    } else {
                                        Screen.ProfileSetup.route
                                    }
                                    navController.navigate(next) {
                                        // Login is popped inclusively, so Back from the main
                                        // screen leaves the app instead of returning to the login
                                        // form.
                                        popUpTo(Screen.Login.route) { inclusive = true }
                                    }
                                }
                            )
                        }
                        composable(Screen.ProfileSetup.route) {
                            ProfileSetupScreen(
                                onSetupComplete = {
                                    navController.navigate(Screen.Main.route) {
                                        // Popping setup means Back from the main screen cannot
                                        // reopen the profile form once it has been completed.
                                        popUpTo(Screen.ProfileSetup.route) { inclusive = true }
                                    }
                                }
                            )
                        }
                        // Unlike the other screens, MainScreen receives the controller itself, so
                        // its own moves to other routes are decided inside it.
                        composable(Screen.Main.route) {
                            MainScreen(
                                navController = navController,
                                onLogout = {
                                    navController.navigate(Screen.Login.route) {
                                        // popUpTo(0) with inclusive clears every entry, so Login
                                        // becomes the only screen and Back from it exits rather
                                        // than returning to the logged-out session.
                                        popUpTo(0) { inclusive = true }
                                    }
                                }
                            )
                        }
                        // The chatId segment of the route is parsed as a string into this entry's
                        // arguments; ChatScreen itself takes only the back callback.
                        composable(
                            route = Screen.ChatDetail.route,
                            arguments = listOf(navArgument("chatId") { type = NavType.StringType })
                        ) {
                            ChatScreen(onBack = { navController.popBackStack() })
                        }
                        composable(
                            route = Screen.UserProfile.route,
                            arguments = listOf(navArgument("userId") { type = NavType.StringType })
                        ) {
                            // Like chat, the userId path argument is declared here but not passed
                            // as a parameter; Back pops to whichever screen opened the profile.
                            UserProfileScreen(onBack = { navController.popBackStack() })
                        }
                        // Cancelling and finishing both pop, so after creating a task the user
                        // returns to the screen that pushed this one.
                        composable(Screen.CreateTask.route) {
                            CreateTaskScreen(
                                onBack = { navController.popBackStack() },
                                onTaskCreated = { navController.popBackStack() }
                            )
                        }
                        composable(Screen.Admin.route) {
                            AdminScreen(
                                onBack = { navController.popBackStack() },
                                onImpersonated = {
                                    // The session is now that user's: the socket reconnects with
                                    // the new token, and a fresh main screen loads as that user.
                                    webSocketManager.disconnect()
                                    navController.navigate(Screen.Main.route) {
                                        // The stack is cleared as on logout, so nothing from the
                                        // admin's own session stays reachable with Back.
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
