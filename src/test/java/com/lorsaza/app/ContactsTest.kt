/*
 * Tests the contacts tab: search, a rank filter with reset, a row opening a profile, and the write
 * action creating a direct chat. Three users besides the admin are created when the class is
 * constructed. Сокол gets his own rank and unit, while the other two share Ефрейтор, which the
 * filter test relies on. openContacts logs in, waits for the live connection and switches tabs.
 * Seeing Ястреб there shows the list has loaded.
 */
package com.lorsaza.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.lorsaza.app.StubRest.str
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** A phone-sized screen, so that a few list rows and the chat's panels fit. */
@Config(qualifiers = "w360dp-h800dp")
class ContactsTest : AppTest() {
    private val admin = StubRest.admin()
    private val sokol = StubRest.user(admin, "Сокол", rank = "Рядовой", unit = "1-й батальон")

    /**
     * Runs after the admin and sokol initializers above, in declaration order, so the admin exists
     * by the time these two are created.
     */
    init {
        StubRest.user(admin, "Берёза", rank = "Ефрейтор")
        StubRest.user(admin, "Ястреб", rank = "Ефрейтор")
    }

    /**
     * Waits up to 10 s until no node carries [text], and fails by timeout otherwise.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    }

    private fun openContacts() {
        login()
        waitForText("Подключено")
        button("Контакты").performClick()
        waitForText("Ястреб")
    }

    @Test
    fun contactsSearchAndRankFilterWithReset() {
        openContacts()
        waitForText("Берёза")
        waitForText("Сокол")

        // The lowercase query "сок" must leave only Сокол in the list.
        compose.onNode(hasSetTextAction()).performTextInput("сок")
        gone("Берёза")
        compose.onNodeWithText("Сокол").assertExists()
        compose.onNodeWithText("Ястреб").assertDoesNotExist()
        compose.onNode(hasSetTextAction()).performTextClearance()
        waitForText("Берёза")

        compose.onNodeWithContentDescription("Фильтры").performClick()
        // Choosing Ефрейтор hides Сокол, a Рядовой, and keeps both Ефрейтор users.
        compose.onNodeWithText("Ефрейтор").performClick()
        gone("Сокол")
        compose.onNodeWithText("Берёза").assertExists()
        compose.onNodeWithText("Ястреб").assertExists()

        // Reset brings every row back, and its own button then disappears. So the button shows
        // only while a filter is set.
        compose.onNodeWithText("Сбросить фильтры").performClick()
        waitForText("Сокол")
        compose.onNodeWithText("Сбросить фильтры").assertDoesNotExist()
    }

    @Test
    fun contactRowOpensThatPersonsProfile() {
        openContacts()
        compose.onNodeWithText("Сокол").performClick()
        waitForText("Соколов Иван Петрович")
        // Only the rank and unit are passed in this class. The remaining values must come from the
        // account StubRest.user created.
        listOf("Рядовой", "1-й батальон", "Стрелок", "1990-05-17", "+79001234567").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        // Ястреб being absent shows that the profile has replaced the list.
        compose.onNodeWithText("Ястреб").assertDoesNotExist()
    }

    @Test
    fun chatActionCreatesDirectChatAndOpensIt() {
        openContacts()
        compose.onNode(hasSetTextAction()).performTextInput("сок")
        gone("Берёза")
        // Narrowing the search to one row makes the Написать action unique on screen.
        compose.onNodeWithContentDescription("Написать").performClick()
        waitForText("Нет сообщений")
        compose.onNode(hasSetTextAction()).performTextInput("Здравия желаю")
        compose.onNodeWithContentDescription("Отправить").performClick()
        compose.waitUntil(10_000) {
            compose.waitForIdle() // the send resumes on the main looper once the socket has taken its frame
            StubRest.chats(sokol).any { it.jsonObject["lastMessage"]?.toString()?.contains("Здравия желаю") == true }
        }
        // single() requires exactly one chat on each side, so no duplicate chat was made. Both ids
        // must match and isGroup must be false.
        val chat = StubRest.chats(sokol).single()
        assertEquals(StubRest.chats(admin).single().str("id"), chat.str("id"))
        assertEquals("false", chat.jsonObject["isGroup"].toString())
    }
}
