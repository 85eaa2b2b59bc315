/*
 * Lists the app's navigation destinations, each with its route string. ChatDetail and UserProfile
 * routes hold a placeholder, and their createRoute puts a concrete id in that slot.
 */
package com.lorsaza.app.navigation

sealed class Screen(val route: String) {
    data object Login : Screen("login")
    data object ProfileSetup : Screen("profile_setup")
    data object Main : Screen("main")
    data object Calculator : Screen("calculator")
    data object Admin : Screen("admin")
    data object ChatDetail : Screen("chat/{chatId}") {
        fun createRoute(chatId: String) = "chat/$chatId"
    }
    data object UserProfile : Screen("user/{userId}") {
        fun createRoute(userId: String) = "user/$userId"
    }
    data object CreateTask : Screen("create_task")
}
