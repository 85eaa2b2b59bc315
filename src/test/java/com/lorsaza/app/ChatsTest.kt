/*
 * Drives chats on a phone-sized screen while StubRest plays the other people: it seeds users and
 * chats, sends messages, opens their live sockets and reads messages back. The app logs in as the
 * admin through login's defaults, and Берёза is the main contact, created for each test instance.
 * Tests cover the chat list (search, live updates, navigation), an open chat (history order,
 * typing frames, read marks, replies), presence and send errors in a direct chat, and photo, voice
 * and sticker messages driven through Robolectric shadows. Waits that read server state instead of
 * nodes call waitForIdle themselves so the main looper keeps running.
 */
package com.lorsaza.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.lorsaza.app.StubRest.str
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** A phone-sized screen, so that a few list rows and the chat's panels fit. */
@Config(qualifiers = "w360dp-h800dp")
class ChatsTest : AppTest() {
    /**
     * Both accounts are created in field initializers, so they exist before any test body runs and
     * before the app logs in.
     */
    private val admin = StubRest.admin()
    private val bereza = StubRest.user(admin, "Берёза")

    private fun waitForDesc(description: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()
    }

    private fun desc(description: String) = compose.onNodeWithContentDescription(description)

    /**
     * onNode needs exactly one text field on screen: either the list's search box or the chat's
     * input.
     */
    private fun input() = compose.onNode(hasSetTextAction())

    /** Types [text] and sends it once the button is enabled (not while a send is under way). */
    private fun sendText(text: String) {
        input().performTextInput(text)
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasContentDescription("Отправить") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        desc("Отправить").performClick()
    }

    /** Waits until the chat holds a message that [match] accepts, and returns it. */
    private fun waitForMessage(chatId: String, match: (JsonElement) -> Boolean): JsonElement {
        var found: JsonElement? = null
        // The condition runs the main looper itself: it reads no node, and a send resumes there
        // once the socket has taken its frame.
        compose.waitUntil(10_000) {
            compose.waitForIdle()
            // The messages are read as Берёза sees the chat, and the first one that [match]
            // accepts is kept. The !! below holds because the wait returns only once found is set,
            // and a timeout throws instead.
            found = StubRest.messages(bereza, chatId).firstOrNull(match)
            found != null
        }
        return found!!
    }

    /**
     * The JSON element's text is compared with "true". A missing field gives "null" and so counts
     * as offline.
     */
    private fun isOnline(p: StubRest.Person) =
        StubRest.call("GET", "users/${p.id}", admin.token).jsonObject["isOnline"].toString() == "true"

    /** Logs in, waits for the live connection and opens the chat titled [title]. */
    private fun openChat(title: String) {
        login()
        waitForText("Подключено")
        waitForText(title) // the chat list loads apart from the connection
        compose.onNodeWithText(title).performClick()
        // The Отправить button marks that the chat screen is open.
        waitForDesc("Отправить")
    }

    @Test
    fun chatListLoadsFiltersReloadsAndOpensChats() {
        val sokol = StubRest.user(admin, "Сокол")
        // Берёза has already written to the admin, and there is a direct chat with Сокол plus a
        // group named Штаб with all three. That last message showing in the list proves the list
        // loaded.
        StubRest.send(bereza, StubRest.chat(bereza, admin), "Доклад принят")
        val withSokol = StubRest.chat(sokol, admin)
        StubRest.chat(sokol, admin, bereza, name = "Штаб")
        login()
        waitForText("Подключено")
        waitForText("Доклад принят")

        // A member's callsign finds the group as well as the direct chat.
        input().performTextInput("берё")
        // The lowercase query still finds Берёза, so the search ignores case. Сокол's direct row
        // has to vanish.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Сокол").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Штаб").assertExists()
        compose.onNodeWithText("Берёза").assertExists()
        input().performTextClearance()
        waitForText("Сокол")

        // A message sent by Сокол while the list is open must appear without a reload, and again
        // inside that chat once it is opened.
        StubRest.send(sokol, withSokol, "Выдвигаемся")
        waitForText("Выдвигаемся")
        compose.onNodeWithText("Сокол").performClick()
        waitForDesc("Отправить")
        waitForText("Выдвигаемся")

        // Back returns to the list. Its Новый чат button opens a screen offering Фильтры.
        desc("Назад").performClick()
        waitForDesc("Новый чат")
        desc("Новый чат").performClick()
        waitForDesc("Фильтры")
    }

    @Test
    fun chatShowsHistorySendsRepliesTypesAndReadsLiveMessages() {
        val chatId = StubRest.chat(bereza, admin)
        StubRest.send(bereza, chatId, "Первое донесение")
        StubRest.send(bereza, chatId, "Обстановка спокойная")
        // Берёза's socket collects whatever the server pushes to her, and the typing check below
        // relies on that.
        val socket = StubRest.Socket(bereza)
        openChat("Берёза")
        waitForText("Обстановка спокойная")
        // History reads from old to new, top to bottom.
        val top = { text: String -> compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top }
        // A smaller top means higher on screen.
        assertTrue(top("Первое донесение") < top("Обстановка спокойная"))

        input().performTextInput("Принято")
        // Typing alone, before anything is sent, must push a typing frame that names this chat to
        // the other member.
        compose.waitUntil(10_000) { socket.frames.any { "\"typing\"" in it && chatId in it } }
        desc("Отправить").performClick()
        waitForMessage(chatId) { it.str("content") == "Принято" }
        waitForText("Принято")

        val live = StubRest.send(bereza, chatId, "Второе донесение")
        waitForText("Второе донесение")
        // Only the app's "read" frame marks it: the sender's own fetch does not.
        waitForMessage(chatId) { it.str("id") == live && it.jsonObject["isRead"].toString() == "true" }

        // A long press starts a reply, shown by the Отменить ответ button. The sent message's
        // replyTo must equal the id that StubRest.send returned, and the reply bar must close
        // after sending.
        compose.onNode(hasText("Второе донесение")).performSemanticsAction(SemanticsActions.OnLongClick)
        waitForDesc("Отменить ответ")
        sendText("Есть")
        assertEquals(live, waitForMessage(chatId) { it.str("content") == "Есть" }.str("replyTo"))
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Отменить ответ").fetchSemanticsNodes().isEmpty() }

        compose.onNode(hasText("Принято")).performSemanticsAction(SemanticsActions.OnLongClick)
        waitForDesc("Отменить ответ")
        // Cancelling the reply before sending must leave replyTo null on the server.
        desc("Отменить ответ").performClick()
        desc("Отменить ответ").assertDoesNotExist()
        sendText("Конец связи")
        assertEquals(null, waitForMessage(chatId) { it.str("content") == "Конец связи" }.str("replyTo"))
        socket.close()
    }

    @Test
    fun directChatShowsTheOtherPersonsPresenceAndSendErrors() {
        val chatId = StubRest.chat(bereza, admin)
        val sokol = StubRest.user(admin, "Сокол")
        val withSokol = StubRest.chat(sokol, admin)
        val socket = StubRest.Socket(bereza)
        // The server must report Берёза online, as seen through the admin's token, before the chat
        // opens. The header status then comes from the loaded state.
        compose.waitUntil(10_000) { isOnline(bereza) }
        // Already online when the chat opens.
        openChat("Берёза")
        waitForText("в сети")

        // Another contact's comings, goings and messages are not this chat's.
        val other = StubRest.Socket(sokol)
        compose.waitUntil(10_000) { isOnline(sokol) }
        other.close()
        compose.waitUntil(10_000) { !isOnline(sokol) }
        StubRest.send(sokol, withSokol, "Чужое донесение")
        // Once Приём is shown, the earlier presence changes and the message in the other chat have
        // had time to reach the app. Only then are the two checks below meaningful.
        StubRest.send(bereza, chatId, "Приём")
        waitForText("Приём")
        compose.onNodeWithText("в сети").assertExists()
        compose.onNodeWithText("Чужое донесение").assertDoesNotExist()

        socket.close()
        // After Берёза's socket closes, the header switches to a last-seen label, matched as a
        // substring of its longer text.
        waitForText("был(а) в сети", substring = true)

        // With the server stopped, a send must end in a connection error shown on screen.
        server.stop()
        sendText("Как слышно")
        waitForText("Ошибка подключения", substring = true)
    }

    @Test
    fun photoVoiceAndStickersAreSentAndShown() {
        val chatId = StubRest.chat(bereza, admin)
        openChat("Берёза")
        // The shadow records the intents the activity started and lets the test deliver their
        // results.
        val activity = shadowOf(compose.activity)

        // Camera permission is granted first, so tapping Фото launches the capture intent
        // directly. That intent's EXTRA_OUTPUT must use the app's provider authority, and the
        // message's fileUrl must equal that Uri.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        desc("Фото").performClick()
        compose.waitForIdle()
        val camera = activity.nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        @Suppress("DEPRECATION")
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.lorsaza.app.provider", photo.authority)
        activity.receiveResult(camera, Activity.RESULT_OK, Intent())
        waitForMessage(chatId) { it.str("messageType") == "image" && it.str("fileUrl") == photo.toString() }
        waitForDesc("Изображение")

        // With audio permission granted, the first tap starts recording (Запись…) and the second
        // sends it. The file name at the end of fileUrl is then shown in the chat.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        desc("Голосовое сообщение").performClick()
        waitForText("Запись…")
        desc("Голосовое сообщение").performClick()
        val voice = waitForMessage(chatId) { it.str("messageType") == "voice" }.str("fileUrl")!!
        waitForText(voice.substringAfterLast('/'))

        desc("Стикеры").performClick()
        compose.onNodeWithText("Есть, товарищ командир!").performClick()
        // A sticker is picked by its caption, and the message on the server must have messageType
        // sticker and fileUrl c1.
        waitForMessage(chatId) { it.str("messageType") == "sticker" && it.str("fileUrl") == "c1" }
        waitForText("Есть, товарищ командир!")
        compose.onNodeWithText("Боевые будни").assertDoesNotExist()

        // A sticker from the other side has null content but must still be shown with its caption.
        StubRest.send(bereza, chatId, null, type = "sticker", fileUrl = "c4")
        waitForText("Рота, подъём!")
    }
}
