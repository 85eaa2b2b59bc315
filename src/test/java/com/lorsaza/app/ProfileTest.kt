/*
 * Exercises the own-profile tab and logout, checking results both on screen and in the server's
 * copy, which is read through a fresh admin login. The profile test forces a load failure by
 * swapping the stored access token, then walks through cancel, a refused photo upload and a full
 * save. The logout test checks that the stored tokens are gone, that the server no longer reports
 * the admin online and that only the login screen is left.
 */
package com.lorsaza.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.lorsaza.app.StubRest.bool
import com.lorsaza.app.StubRest.prefs
import com.lorsaza.app.StubRest.str
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 13-14: the own profile (Профиль tab) and logging out. */
class ProfileTest : AppTest() {
    /**
     * Waits for the "Новый чат" button as the sign that login reached the main screen.
     */
    private fun loginToMain() {
        StubRest.admin()
        login()
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasContentDescription("Новый чат")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun ownProfileRetriesAfterALoadErrorCancelsAndSavesEdits() {
        loginToMain()
        val token = prefs.getString("access_token", null)
        // A token the server rejects makes the profile load fail; the real token is restored
        // before the retry.
        prefs.edit().putString("access_token", "stale").commit()
        button("Профиль").performClick()
        waitForText("Ошибка загрузки профиля")
        prefs.edit().putString("access_token", token).commit()
        button("Повторить").performClick()
        waitForText("Иванов Иван Иванович")

        button("Редактировать").performScrollTo().performClick()
        field("Фамилия").performScrollTo().performTextReplacement("Сидоров")
        // Cancel must drop the typed surname, leaving the saved name on screen.
        button("Отмена").performScrollTo().performClick()
        waitForText("Иванов Иван Иванович")

        button("Редактировать").performScrollTo().performClick()
        pickAvatar("Сменить фото", StubRest.avatarFile("empty.jpg").apply { writeBytes(ByteArray(0)) })
        button("Сохранить").performScrollTo().performClick()
        waitForText("Ошибка загрузки фото") // the server refuses an empty file; the form stays
        pickAvatar("Сменить фото", StubRest.avatarFile())
        pick("Воинское звание", "Май", "Майор")
        field("Фамилия").performScrollTo().performTextReplacement("Петров")
        pickDay15()
        pick("Подразделение", "связ", "Рота связи")
        pick("Должность", "Командир в", "Командир взвода")
        // The form's only toggle starts false, as admin() saves it, so one click turns location
        // sharing on.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        button("Сохранить").performScrollTo().performClick()
        waitForText("Петров Иван Иванович")
        compose.onNodeWithText("Да").assertExists()

        val me = StubRest.me()
        assertEquals("Майор", me.str("rank"))
        assertEquals("Рота связи", me.str("unit"))
        assertEquals("Командир взвода", me.str("position"))
        assertTrue(me.bool("showLocation"))
        // Only the day is fixed here; the month and year are whatever the picker was showing.
        assertTrue(me.str("birthDate")!!.endsWith("-15"))
        assertTrue(me.str("avatarUrl")!!.contains("/avatars/"))
    }

    @Test
    fun logoutClearsTheSessionClosesTheSocketAndLeavesOnlyTheLogin() {
        // A socket asked for twice before it opens is one connection, which logout closes.
        prefs.edit().putString("access_token", StubRest.admin().token).commit()
        runBlocking { repeat(2) { compose.activity.webSocketManager.connect() } }
        loginToMain()
        // Waits until the server reports the admin as online.
        compose.waitUntil(10_000) { StubRest.me().bool("isOnline") }
        button("Профиль").performClick()
        waitForText("Выйти") // shown once the profile has loaded
        button("Выйти").performScrollTo().performClick()
        waitForText("Вход")
        assertNull(prefs.getString("access_token", null))
        assertNull(prefs.getString("refresh_token", null))
        // The server showing the admin offline again means logout closed the socket.
        compose.waitUntil(10_000) { !StubRest.me().bool("isOnline") }
        // Pressing back from the login screen must finish the activity, so no other screen is left
        // beneath it.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(compose.activity.isFinishing)
    }
}
