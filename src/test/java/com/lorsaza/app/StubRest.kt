package com.lorsaza.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.lorsaza.stub.ADMIN_CALLSIGN
import com.lorsaza.stub.ADMIN_PASSWORD
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.add
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.robolectric.Shadows.shadowOf

/** Test data made over the stand-in's REST API as its users, and the app's own stored state. */
object StubRest {
    const val PASSWORD = "Secret2024"
    private val http = OkHttpClient()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    val prefs get() = context.getSharedPreferences("omb78_prefs", Context.MODE_PRIVATE)

    class Person(val id: String, val token: String)

    fun call(method: String, path: String, token: String? = null, body: JsonObject? = null): JsonElement {
        val request = Request.Builder().url(context.getString(R.string.api_base_url) + path)
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        http.newCall(request).execute().use { response ->
            val text = response.body!!.string()
            check(response.isSuccessful) { "$method $path: ${response.code} $text" }
            return Json.parseToJsonElement(text)
        }
    }

    fun JsonElement.str(key: String): String? = jsonObject[key]?.jsonPrimitive?.takeIf { it.isString }?.content

    fun JsonElement.bool(key: String): Boolean = jsonObject[key]!!.jsonPrimitive.boolean

    fun login(callsign: String, password: String = PASSWORD): Person {
        val o = call("POST", "auth/login", body = buildJsonObject { put("callsign", callsign); put("password", password) })
        return Person(o.str("userId")!!, o.str("accessToken")!!)
    }

    /** The admin's profile as the server holds it (over a fresh login). */
    fun me(): JsonElement = call("GET", "users/me", login(ADMIN_CALLSIGN, ADMIN_PASSWORD).token)

    /** Fills every profile field of [p]; the first name is Иван, the birth date 1990-05-17. */
    private fun profile(
        p: Person, lastName: String, patronymic: String, rank: String, unit: String, position: String,
        showLocation: Boolean, phone: String
    ) = call("PUT", "users/me", p.token, buildJsonObject {
        put("rank", rank); put("lastName", lastName); put("firstName", "Иван"); put("patronymic", patronymic)
        put("birthDate", "1990-05-17"); put("unit", unit); put("position", position); put("phone", phone)
        put("showLocation", showLocation)
    })

    /** The admin, Капитан Иванов Иван Иванович, Командир роты in Штаб: complete, so the login opens the main screen. */
    fun admin(showLocation: Boolean = false): Person = login(ADMIN_CALLSIGN, ADMIN_PASSWORD)
        .also { profile(it, "Иванов", "Иванович", "Капитан", "Штаб", "Командир роты", showLocation, "+79990001122") }

    /** A user [admin] creates; with a [position] its profile is filled in, the last name being the callsign with "ов". */
    fun user(
        admin: Person, callsign: String, position: String? = "Стрелок", rank: String = "Капитан", unit: String = "Штаб",
        showLocation: Boolean = false, phone: String = "+79001234567"
    ): Person {
        call("POST", "admin/users", admin.token, buildJsonObject { put("callsign", callsign); put("password", PASSWORD) })
        return login(callsign).also {
            if (position != null) profile(it, "${callsign}ов", "Петрович", rank, unit, position, showLocation, phone)
        }
    }

    /** A task [p] gives [assignee]; [markers] is a JSON array. */
    fun task(p: Person, title: String, assignee: Person, markers: String = "[]") =
        call("POST", "tasks", p.token, buildJsonObject {
            put("title", title); put("assignedTo", assignee.id); put("markers", Json.parseToJsonElement(markers))
        })

    /** A chat made by [owner] with [others]: direct for one, else a group named [name]. */
    fun chat(owner: Person, vararg others: Person, name: String? = null): String =
        call("POST", "chats", owner.token, buildJsonObject {
            putJsonArray("memberIds") { others.forEach { add(it.id) } }
            put("name", name); put("isGroup", others.size > 1)
        }).str("id")!!

    fun send(p: Person, chatId: String, content: String?, type: String = "text", fileUrl: String? = null): String =
        call("POST", "chats/$chatId/messages", p.token, buildJsonObject {
            put("content", content); put("messageType", type); put("fileUrl", fileUrl)
        }).str("id")!!

    /** The chat's messages, newest first, as [p] reads them. */
    fun messages(p: Person, chatId: String): List<JsonElement> =
        call("GET", "chats/$chatId/messages", p.token).jsonArray

    fun chats(p: Person): JsonArray = call("GET", "chats", p.token).jsonArray

    /** [p]'s own WebSocket; the frames it receives collect in [frames]. */
    class Socket(p: Person) : WebSocketListener() {
        val frames = CopyOnWriteArrayList<String>()
        private val ws: WebSocket = http.newWebSocket(
            Request.Builder().url(context.getString(R.string.ws_base_url) + "chat?token=${p.token}").build(), this
        )

        override fun onMessage(webSocket: WebSocket, text: String) {
            frames.add(text)
        }

        fun close() = ws.close(1000, null)
    }

    /** A small image file in the app's cache dir, as the gallery would hand it over. */
    fun avatarFile(name: String = "avatar.jpg"): File =
        File(context.cacheDir, name).apply { writeBytes(byteArrayOf(-1, -40, -1, -32, 1, 2, 3)) }
}

/** Taps [description] and answers the gallery request it starts with [file]. */
fun AppTest.pickAvatar(description: String, file: File) {
    compose.onNodeWithContentDescription(description).performScrollTo().performClick()
    compose.waitForIdle()
    compose.activityRule.scenario.onActivity {
        val shadow = shadowOf(it)
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
}

/** Types [typed] into the autocomplete [label] and picks [option] from its list. */
fun AppTest.pick(label: String, typed: String, option: String) {
    compose.onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextReplacement(typed)
    compose.onNode(hasText(option) and hasClickAction()).performClick()
}

/** Opens the date picker and takes the 15th of the month it shows. */
fun AppTest.pickDay15() {
    compose.onNodeWithContentDescription("Выбрать дату").performScrollTo().performClick()
    compose.onNode(hasText(" 15, ", substring = true) and hasClickAction()).performClick()
    compose.onNodeWithText("OK").performClick()
}
