/*
 * Covers the entry flow through the UI and checks the results in stored preferences (prefs) and on
 * the server (StubRest.me). Calculator keys go through press, and each login attempt refills the
 * form from scratch. restart destroys the current activity and launches a new MainActivity with
 * preferences kept, so a test can watch what a later start does with stored tokens. The relaunched
 * scenario is closed after each test by closeRelaunched.
 */
package com.lorsaza.app

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.lorsaza.app.StubRest.bool
import com.lorsaza.app.StubRest.prefs
import com.lorsaza.app.StubRest.str
import com.lorsaza.stub.ADMIN_CALLSIGN
import com.lorsaza.stub.ADMIN_PASSWORD
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 1-6: calculator, 78, login, remembered session, profile setup, the main screen's bar. */
class EntryFlowTest : AppTest() {
    /**
     * Holds the scenario launched by the latest restart, and stays null until the first one.
     */
    private var relaunched: ActivityScenario<MainActivity>? = null

    @After
    fun closeRelaunched() { relaunched?.close() }

    /**
     * Each character is a separate key label, so multi-character keys such as AC go through button
     * instead.
     */
    private fun press(keys: String) = keys.forEach { button(it.toString()).performClick() }

    /**
     * Accepts any matcher, such as an icon's content description, unlike waitForText.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** The next start of the app, with its stored preferences kept. */
    private fun restart() {
        (relaunched ?: compose.activityRule.scenario).moveToState(Lifecycle.State.DESTROYED)
        // Each launch replaces the previous one, so a second restart destroys this scenario
        // instead of the rule's original one.
        relaunched = ActivityScenario.launch(MainActivity::class.java)
    }

    @Test
    fun calculatorPreviewsShowsErrorAndOnly78OpensLogin() {
        press("12+3")
        // 12+3 previews 15.
        compose.onNodeWithText("15").assertExists() // preview before "="
        press("÷0=")
        waitForText("Ошибка")
        button("AC").performClick()
        press("7×11=")
        waitForText("77")
        // A result other than 78 keeps the calculator on screen.
        compose.onNodeWithText("Вход").assertDoesNotExist()
        press("+1=") // continues from the result: 78
        waitForText("Вход")
    }

    @Test
    fun loginChecksFieldsRejectsWrongPasswordAndRemembersDevice() {
        openLogin()
        // Both fields are replaced on every call, so each attempt starts clean, and every expected
        // message must appear.
        fun submit(callsign: String, password: String, vararg shown: String) {
            field("Позывной").performTextReplacement(callsign)
            field("Пароль").performTextReplacement(password)
            button("Войти").performClick()
            shown.forEach { waitForText(it) }
        }
        submit("", "", "Введите позывной", "Минимум 8 символов")
        // "abcdefgh" passes the eight-character minimum but lacks a digit, and the Latin callsign
        // is refused.
        submit("Admin", "abcdefgh", "Только русские буквы", "Нужна хотя бы одна цифра")
        submit(ADMIN_CALLSIGN, "12345678", "Нужна хотя бы одна буква")
        submit(ADMIN_CALLSIGN, "пароль12", "Только английские буквы и цифры")
        // A well-formed but wrong password reaches the server and is refused there.
        submit(ADMIN_CALLSIGN, "Wrong1234", "Неверный позывной или пароль")
        // Remember is turned on just before the successful login. Afterwards prefs must hold the
        // callsign, the flag and a refresh token.
        button("Запомнить устройство").performClick()
        submit(ADMIN_CALLSIGN, ADMIN_PASSWORD, "Заполните профиль")
        assertEquals(ADMIN_CALLSIGN, prefs.getString("callsign", null))
        assertTrue(prefs.getBoolean("remember_device", false))
        assertNotNull(prefs.getString("refresh_token", null))
    }

    @Test
    fun rememberedSessionIsRefreshedOnNextStartAndARejectedOneShowsTheForm() {
        openLogin()
        field("Позывной").performTextInput(ADMIN_CALLSIGN)
        field("Пароль").performTextInput(ADMIN_PASSWORD)
        button("Запомнить устройство").performClick()
        button("Войти").performClick()
        waitForText("Заполните профиль")
        val firstRefresh = prefs.getString("refresh_token", null)

        restart()
        press("70+8=")
        waitForText("Заполните профиль")
        // On the next start, 78 skips the form and goes straight to the profile screen. The
        // refresh token has changed, so the stored one was exchanged for a new one.
        assertNotEquals(firstRefresh, prefs.getString("refresh_token", null))

        // commit writes synchronously, so the next start reads the revoked value.
        prefs.edit().putString("refresh_token", "revoked").commit()
        restart()
        press("70+8=")
        // The condition runs the main looper itself: it reads no node.
        compose.waitUntil(10_000) { compose.waitForIdle(); prefs.getString("refresh_token", null) == null }
        // A refused refresh clears both tokens and shows a usable login form instead of the
        // profile.
        assertNull(prefs.getString("access_token", null))
        button("Войти").assertIsEnabled()
        compose.onNodeWithText("Заполните профиль").assertDoesNotExist()
    }

    @Test
    fun profileSetupDemandsEveryFieldThenUploadsAvatarAndProfile() {
        login()
        waitForText("Заполните профиль")
        // Saving the empty form shows one message for each of the nine required fields.
        button("Сохранить").performScrollTo().performClick()
        listOf(
            "Загрузите фото профиля", "Выберите звание", "Введите фамилию", "Введите имя", "Введите отчество",
            "Выберите дату рождения", "Выберите подразделение", "Выберите должность", "Введите номер телефона"
        ).forEach { compose.onNodeWithText(it).assertExists() }

        // An avatar that cannot be read stops the save before the profile is sent.
        pickAvatar("Выбрать аватар", StubRest.avatarFile().also { it.delete() })
        pick("Звание", "Капит", "Капитан")
        field("Фамилия").performScrollTo().performTextInput("Иванов")
        field("Имя").performScrollTo().performTextInput("Иван")
        field("Отчество").performScrollTo().performTextInput("Иванович")
        pickDay15()
        pick("Подразделение", "связ", "Рота связи")
        pick("Должность", "Командир р", "Командир роты")
        field("Телефон").performScrollTo().performTextInput("+79990001122")
        button("Сохранить").performScrollTo().performClick()
        waitForText("Ошибка подключения", substring = true)
        // The server still reports the profile incomplete, so the save stopped before the profile
        // was sent.
        assertEquals(false, StubRest.me().bool("isProfileComplete"))

        // A readable avatar retries the save with every other field already filled.
        pickAvatar("Выбрать аватар", StubRest.avatarFile())
        button("Сохранить").performScrollTo().performClick()
        // The main screen's Новый чат icon shows the save has finished.
        waitFor(hasContentDescription("Новый чат"))
        val me = StubRest.me()
        assertTrue(me.bool("isProfileComplete"))
        // The server must hold an avatar path under /avatars/, the picked unit and position, and a
        // birth date in YYYY-MM-DD form with day 15.
        assertTrue(me.str("avatarUrl")!!.contains("/avatars/"))
        assertEquals("Рота связи", me.str("unit"))
        assertEquals("Командир роты", me.str("position"))
        assertTrue(me.str("birthDate")!!.matches(Regex("\\d{4}-\\d{2}-15")))
    }

    @Test
    fun completeProfileGoesToMainScreenWhoseBarSwitchesTabs() {
        // After StubRest.admin() the login is expected to go straight to the main screen, with no
        // profile form.
        StubRest.admin()
        login()
        var shown = "Новый чат"
        waitFor(hasContentDescription(shown))
        listOf(
            "Контакты" to "Фильтры", "Задачи" to "Новая задача", "Карта" to "Моё местоположение",
            "Профиль" to "Admin Panel", "Чаты" to "Новый чат"
        ).forEach { (tab, mark) ->
            button(tab).performClick()
            // Each tab is recognised by a content description only it shows. The previous tab's
            // mark must be gone, so only one tab's content is on screen at a time.
            waitFor(hasContentDescription(mark))
            compose.onNodeWithContentDescription(shown).assertDoesNotExist()
            shown = mark
        }
    }
}
