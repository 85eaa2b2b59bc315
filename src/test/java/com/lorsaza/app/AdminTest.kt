/*
 * Drives the admin panel through its UI and checks each result against the server with StubRest
 * calls made on the admin's token. Each test seeds accounts, and sometimes a task, before
 * openAdmin logs in and goes from the Профиль tab to the panel, so the first list load already
 * holds them. Card actions take two steps: expandUntil scrolls to a user's card and expands it
 * again after every reload, then tap clicks through semantics. The tests cover creating,
 * resetting, granting and removing rights, editing and deleting a user, a refused save, signing in
 * as another user, and a non-admin's load error.
 */
package com.lorsaza.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.lorsaza.stub.ADMIN_CALLSIGN
import com.lorsaza.stub.ADMIN_PASSWORD
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

class AdminTest : AppTest() {
    /**
     * Defaults sign in as the built-in admin. nonAdminSeesLoadErrorInHeader passes a plain user's
     * credentials instead. The final wait makes sure the panel's title is on screen before a test
     * reads anything.
     */
    private fun openAdmin(callsign: String = ADMIN_CALLSIGN, password: String = ADMIN_PASSWORD) {
        login(callsign, password)
        waitForText("Профиль")
        button("Профиль").performClick()
        compose.onNodeWithContentDescription("Admin Panel").performClick()
        waitForText("Админ-панель")
    }

    /**
     * Fails by timeout after 10 s if any node still carries exactly [text]. Tests use it to
     * confirm that a dialog titled with that text has closed.
     */
    private fun waitGone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Scrolls to [callsign]'s card and expands it (a reload collapses it again) until [text] shows. */
    private fun expandUntil(callsign: String, text: String) {
        // The matcher takes only a Развернуть button whose parent holds the callsign somewhere
        // below it. Toggles on other users' cards never match.
        val toggle = hasContentDescription("Развернуть") and hasParent(hasAnyDescendant(hasText(callsign)))
        compose.waitUntil(10_000) {
            // The scroll throws while no scrollable list is on screen or the callsign is not in
            // it. runCatching swallows that so the wait simply polls again.
            runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(callsign)) }
            // The click runs only when a matching toggle was found, because onNode with no match
            // would throw.
            if (compose.onAllNodes(toggle).fetchSemanticsNodes().isNotEmpty()) compose.onNode(toggle).performClick()
            // The wait ends once [text] shows anywhere on screen. For that reason callers pass
            // texts that only an expanded card shows, such as a phone number or an action label.
            compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /** A card's button, clicked through its semantics: at the list's foot the add button covers it. */
    private fun tap(text: String) = button(text).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun listCreateResetRightsEditAndDelete() {
        // Two accounts exist before the panel opens, which is why the header reads Пользователей:
        // 2.
        val admin = StubRest.admin()
        val boec = StubRest.user(admin, "Боец", "Стрелок", phone = "+79990000000")
        openAdmin()
        waitForText("Пользователей: 2")
        waitForText("Капитан Боецов Иван")
        expandUntil("Боец", "+79990000000")
        listOf("Штаб", "Стрелок").forEach { waitForText(it) }
        // No node may show StubRest.PASSWORD, so an expanded card must not reveal the user's
        // password.
        compose.onAllNodesWithText(StubRest.PASSWORD).assertCountEquals(0)

        compose.onNodeWithContentDescription("Добавить пользователя").performClick()
        field("Позывной").performTextInput("Боец")
        field("Пароль").performTextInput("Passw0rd2")
        button("Создать").performClick()
        // A taken callsign is refused with an error while the form stays open. The same dialog
        // then retries with a new callsign.
        waitForText("Позывной уже занят")
        field("Позывной").performTextReplacement("Связист")
        button("Создать").performClick()
        waitForText("Пользователей: 3")
        waitGone("Новый пользователь")
        // Logging in over StubRest as the new account confirms that it was created with the typed
        // password.
        StubRest.login("Связист", "Passw0rd2")

        expandUntil("Боец", "Сброс пароля")
        tap("Сброс пароля")
        field("Новый пароль").performTextInput("Newpass123")
        tap("Установить")
        // The reset is checked on the server. A login with the new password is polled, and a
        // throwing call counts as not done yet.
        compose.waitUntil(10_000) { runCatching { StubRest.login("Боец", "Newpass123") }.isSuccess }
        expandUntil("Боец", "Права админа")

        tap("Права админа")
        // Granting rights adds a second АДМИН badge next to the admin's own. Removing them brings
        // the count back to 1.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("АДМИН").fetchSemanticsNodes().size == 2 }
        expandUntil("Боец", "Снять права")
        tap("Снять права")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("АДМИН").fetchSemanticsNodes().size == 1 }

        expandUntil("Боец", "Редактировать")
        tap("Редактировать")
        waitForText("Профиль: Боец")
        field("Телефон").performTextReplacement("+79991112233")
        field("Фамилия").performTextReplacement("Бойков")
        button("Сохранить").performClick()
        waitGone("Профиль: Боец")
        waitForText("Капитан Бойков Иван")
        // The new phone is read back from users/{id} with the admin's token, so the save is
        // confirmed on the server and not only in the card heading.
        val edited = StubRest.call("GET", "users/${boec.id}", admin.token).jsonObject
        assertEquals("+79991112233", edited["phone"]!!.jsonPrimitive.content)

        expandUntil("Боец", "Удалить")
        tap("Удалить")
        waitForText("Удалить пользователя?")
        // The confirm dialog holds a second clickable Удалить, and onLast takes the last match as
        // that confirm button.
        compose.onAllNodes(hasText("Удалить") and hasClickAction()).onLast().performClick()
        waitForText("Пользователей: 2")
        // No node may contain Боец even inside a longer text, and the server's admin/users list
        // must be back to two entries.
        compose.onAllNodesWithText("Боец", substring = true).assertCountEquals(0)
        assertEquals(2, StubRest.call("GET", "admin/users", admin.token).jsonArray.size)
    }

    @Test
    fun editTheServerRefusesKeepsTheDialogAndShowsTheError() {
        val admin = StubRest.admin()
        val boec = StubRest.user(admin, "Боец", "Стрелок")
        openAdmin()
        expandUntil("Боец", "Редактировать")
        tap("Редактировать")
        waitForText("Профиль: Боец")
        // Deleting the user over REST while the edit dialog is open makes the save fail on the
        // server. The dialog must then stay open and show the error.
        StubRest.call("DELETE", "admin/users/${boec.id}", admin.token)
        button("Сохранить").performClick()
        waitForText("Ошибка сохранения")
        compose.onNodeWithText("Профиль: Боец").assertExists()
    }

    @Test
    fun impersonatedAdminActsAsThatUser() {
        val admin = StubRest.admin()
        val boec = StubRest.user(admin, "Боец", "Стрелок")
        StubRest.task(admin, "Задача бойцу", boec)
        openAdmin()
        expandUntil("Боец", "Вход")
        // Вход switches the app to this user's session. The panel leaving the screen marks the
        // switch, and afterwards the Профиль tab shows the user's callsign.
        tap("Вход")
        waitGone("Админ-панель")
        button("Задачи").performClick()
        waitForText("Задача бойцу") // assigned to Боец, not to the admin
        button("Профиль").performClick()
        waitForText("Боец")
    }

    @Test
    fun nonAdminSeesLoadErrorInHeader() {
        // No StubRest.admin() runs here, so the admin logs in directly to create Боец. Боец then
        // opens the panel, and the load must fail with a count of 0.
        StubRest.user(StubRest.login(ADMIN_CALLSIGN, ADMIN_PASSWORD), "Боец", "Стрелок")
        openAdmin("Боец", StubRest.PASSWORD)
        waitForText("Ошибка загрузки")
        waitForText("Пользователей: 0")
    }
}
